/*
 * An AccountState variant holding an account epoch, a handoff generation and an optional handoff
 * session.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class OkWithEpoch extends AccountState {
    public final long accountEpoch;
    public final String handoffSession;
    public final long handoffGeneration;

    /**
     * The argument order is epoch, generation, session, which differs from the field and toString
     * order, so arguments must follow this signature and not the field order.
     */
    public OkWithEpoch(long accountEpoch, long handoffGeneration, String handoffSession) {
        this.accountEpoch = accountEpoch;
        this.handoffSession = handoffSession;
        this.handoffGeneration = handoffGeneration;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkWithEpoch)) {
            return false;
        }
        OkWithEpoch okWithEpoch = (OkWithEpoch) other;
        return this.accountEpoch == okWithEpoch.accountEpoch && Intrinsics.areEqual(this.handoffSession, okWithEpoch.handoffSession) && this.handoffGeneration == okWithEpoch.handoffGeneration;
    }

    public int hashCode() {
        // A null session counts as 0; for example, epoch 1, session null and generation 2 give
        // (1*31 + 0)*31 + 2 = 963.
        int hashCodeD = (Long.hashCode(this.accountEpoch) * 31 + (this.handoffSession == null ? 0 : this.handoffSession.hashCode())) * 31;
        return Long.hashCode(this.handoffGeneration) + hashCodeD;
    }

    public String toString() {
        return "Ok(accountEpoch=" + this.accountEpoch + ", handoffSession=" + this.handoffSession + ", handoffGeneration=" + this.handoffGeneration + ")";
    }
}
