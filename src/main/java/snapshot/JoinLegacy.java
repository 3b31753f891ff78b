/*
 * Represents a teardown state that holds the completion handle of a legacy attempt. It is
 * compared, hashed and printed by that handle alone.
 */
package snapshot;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;

/**
 * Joining the legacy in-flight attempt.
 */
public final class JoinLegacy extends TeardownState {

    /** Legacy attempt release. */
    public final CompletableDeferred<Unit> inFlight;

    public JoinLegacy(CompletableDeferred<Unit> inFlight) {
        // The handle must be non-null, because hashCode calls inFlight.hashCode() without checking
        // it.
        Intrinsics.checkNotNullParameter(inFlight, "inFlight");
        this.inFlight = inFlight;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JoinLegacy)) return false;
        JoinLegacy __o = (JoinLegacy) other;
        if (!Intrinsics.areEqual(inFlight, __o.inFlight)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return inFlight.hashCode();
    }

    @Override
    public String toString() {
        return "JoinLegacy(inFlight=" + inFlight + ")";
    }

}
