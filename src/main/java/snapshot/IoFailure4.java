/*
 * Wraps a required reason as an I/O failure result whose equality and hash depend only on that
 * reason. Its toString prints the prefix IoFailure, which is the same text StorageFailure prints.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * I/O failure, with a reason.
 */
public final class IoFailure4 extends ResultBase {

    /** Reason. */
    public final String reason;

    public IoFailure4(String reason) {
        // Null is rejected here, so hashCode calls reason.hashCode() with no check.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IoFailure4)) return false;
        IoFailure4 __o = (IoFailure4) other;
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
