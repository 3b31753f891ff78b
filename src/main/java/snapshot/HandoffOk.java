package snapshot;

import kotlin.jvm.internal.Intrinsics;

import util.HandoffState;

/**
 * Equality uses only session. hashCode dereferences session, so hashing needs it non-null, and
 * toString prints "Ok(".
 */
public final class HandoffOk extends HandoffState {
    public final String session;

    public HandoffOk(String session) {
        this.session = session;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HandoffOk)) {
            return false;
        }
        HandoffOk handoffOk = (HandoffOk) other;
        return Intrinsics.areEqual(this.session, handoffOk.session);
    }

    public int hashCode() {
        return this.session.hashCode();
    }

    public String toString() {
        return "Ok(session=" + this.session + ")";
    }
}
