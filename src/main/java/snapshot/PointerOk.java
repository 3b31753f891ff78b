/*
 * Wraps a snapshot pointer as a successful FailureBase result whose equality, hash and text all
 * come from the pointer.
 */
package snapshot;

import common.FailureBase;
import kotlin.jvm.internal.Intrinsics;

/**
 * Ok with a pointer.
 */
public final class PointerOk extends FailureBase {

    /** The pointer. */
    public final SnapshotPointer pointer;

    /**
     * The pointer is not null-checked. A null pointer still compares through Intrinsics.areEqual,
     * but hashCode throws.
     */
    public PointerOk(SnapshotPointer pointer) { this.pointer = pointer; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PointerOk)) return false;
        PointerOk __o = (PointerOk) other;
        if (!Intrinsics.areEqual(pointer, __o.pointer)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return pointer.hashCode();
    }

    @Override
    public String toString() {
        return "Ok(pointer=" + pointer + ")";
    }

}
