/*
 * Immutable record of one launch: a serial number, a start time in milliseconds, an optional
 * component name and an optional resumed flag, with equality and hashing over all four fields.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class ConsentLaunch {
    public final long serial;
    public final long launchedAtMs;
    public final String component;
    public final Boolean resumedAtLaunch;

    public ConsentLaunch(long serial, long launchedAtMs, String component, Boolean resumedAtLaunch) {
        this.serial = serial;
        this.launchedAtMs = launchedAtMs;
        this.component = component;
        this.resumedAtLaunch = resumedAtLaunch;
    }

    @Override
    public final String toString() {
        return "ConsentLaunch(serial=" + this.serial + ", launchedAtMs=" + this.launchedAtMs + ", component=" + this.component + ", resumedAtLaunch=" + this.resumedAtLaunch + ')';
    }

    @Override
    public final int hashCode() {
        // Fields fold in declaration order with multiplier 31, and a null component or flag adds
        // 0. Example: serial 1, launchedAtMs 2, both others null: 1*31=31, (31+2)*31=1023,
        // 1023*31=31713, plus 0 gives 31713.
        int serialHash = Long.hashCode(this.serial) * 31;
        int launchedHash = (serialHash + Long.hashCode(this.launchedAtMs)) * 31;
        String component = this.component;
        int componentHash = (launchedHash + (component == null ? 0 : component.hashCode())) * 31;
        Boolean resumed = this.resumedAtLaunch;
        return componentHash + (resumed == null ? 0 : resumed.hashCode());
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConsentLaunch)) {
            return false;
        }
        ConsentLaunch consentLaunch = (ConsentLaunch) other;
        if (this.serial != consentLaunch.serial) {
            return false;
        }
        if (this.launchedAtMs != consentLaunch.launchedAtMs) {
            return false;
        }
        // areEqual treats two nulls as equal, so records that both lack a component or flag still
        // match.
        if (!Intrinsics.areEqual(this.component, consentLaunch.component)) {
            return false;
        }
        return Intrinsics.areEqual(this.resumedAtLaunch, consentLaunch.resumedAtLaunch);
    }
}
