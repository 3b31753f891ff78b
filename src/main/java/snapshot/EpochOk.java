/*
 * The success case of EpochPendingState, carrying only the pending flag. equals, hashCode and
 * toString are written out by hand. Two instances with the same flag are equal, and toString
 * prints Ok(pending=...), without the class name.
 */
package snapshot;

import common.EpochPendingState;

/**
 * Ok with a pending flag.
 */
public final class EpochOk extends EpochPendingState {

    /** Pending flag. */
    public final boolean pending;

    public EpochOk(boolean pending) { this.pending = pending; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof also rejects null.
        if (!(other instanceof EpochOk)) return false;
        EpochOk __o = (EpochOk) other;
        if (pending != __o.pending) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, matching equals, which compares
        // only pending.
        return Boolean.hashCode(pending);
    }

    @Override
    public String toString() {
        return "Ok(pending=" + pending + ")";
    }

}
