/*
 * Wraps a reason as a FailureBase storage failure whose equality, hash and text come from that
 * reason. It prints as IoFailure, the same text IoFailure4 prints.
 */
package snapshot;

import common.FailureBase;
import kotlin.jvm.internal.Intrinsics;

/**
 * I/O failure, with a reason.
 */
public final class StorageFailure extends FailureBase {

    /** Reason. */
    public final String reason;

    /**
     * The reason is not null-checked. With null, equals still works, but hashCode throws
     * NullPointerException.
     */
    public StorageFailure(String reason) { this.reason = reason; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StorageFailure)) return false;
        StorageFailure __o = (StorageFailure) other;
        if (!Intrinsics.areEqual(reason, __o.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return "IoFailure(reason=" + reason + ")";
    }

}
