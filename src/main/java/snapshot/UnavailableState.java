/*
 * An AccountState variant carrying a reason, with equality and hash based only on that reason.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class UnavailableState extends AccountState {
    public final String reason;

    public UnavailableState(String reason) {
        super();
        // A null reason throws here before it is stored, so the dereference in hashCode cannot
        // fail.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnavailableState)) {
            return false;
        }
        UnavailableState unavailableState = (UnavailableState) other;
        return Intrinsics.areEqual(this.reason, unavailableState.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return "Unavailable(reason=" + this.reason + ")";
    }
}
