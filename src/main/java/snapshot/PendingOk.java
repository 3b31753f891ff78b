package snapshot;

import common.ScopeState;

/**
 * Ok with a pending flag.
 */
public final class PendingOk extends ScopeState {

    /** Pending flag. */
    public final boolean pending;

    public PendingOk(boolean pending) { this.pending = pending; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PendingOk)) return false;
        PendingOk __o = (PendingOk) other;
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
