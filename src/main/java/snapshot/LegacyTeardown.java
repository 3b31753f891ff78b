/*
 * Represents a teardown state for a legacy attempt, identified by a serial number and a release
 * gate, with value equality over both.
 */
package snapshot;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;

/**
 * Teardown of a legacy attempt.
 */
public final class LegacyTeardown extends TeardownState {

    /** The legacy teardown's serial number. */
    public final long serial;

    /** The legacy release gate. */
    public final CompletableDeferred<Unit> gate;

    /**
     * Neither argument is null-checked, so a null gate makes equals and hashCode throw because
     * both call methods on it directly.
     */
    public LegacyTeardown(long serial, CompletableDeferred<Unit> gate) {
        this.serial = serial;
        this.gate = gate;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LegacyTeardown)) return false;
        LegacyTeardown __o = (LegacyTeardown) other;
        if (serial != __o.serial) return false;
        if (!gate.equals(__o.gate)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // For example, serial 5 with a gate hash of 7 gives 5 * 31 + 7 = 162.
        int r = Long.hashCode(serial) * 31;
        r += gate.hashCode();
        return r;
    }

    @Override
    public String toString() {
        return "LegacyTeardown(serial=" + serial + ", gate=" + gate + ")";
    }

}
