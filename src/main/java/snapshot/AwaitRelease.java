/*
 * Represents a teardown state that holds a release token and an optional attempt as a value:
 * equality, hashing and the string form all derive from both fields.
 */
package snapshot;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;

/**
 * Waiting for the in-flight attempt to release.
 */
public final class AwaitRelease extends TeardownState {

    /** The release token. */
    public final CompletableDeferred<Unit> released;

    /** Attempt to abort, or null. */
    public final Attempt abort;

    public AwaitRelease(CompletableDeferred<Unit> released, Attempt abort) {
        // Only the token is null-checked, and a null token makes Intrinsics throw; abort may be
        // null.
        Intrinsics.checkNotNullParameter(released, "released");
        this.released = released;
        this.abort = abort;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AwaitRelease)) return false;
        AwaitRelease __o = (AwaitRelease) other;
        if (!Intrinsics.areEqual(released, __o.released)) return false;
        if (!Intrinsics.areEqual(abort, __o.abort)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Multiplies the token hash by 31 and adds the attempt hash, or 0 for a null attempt. This
        // matches the null-tolerant comparison in equals.
        int r = released.hashCode() * 31;
        r += abort == null ? 0 : abort.hashCode();
        return r;
    }

    @Override
    public String toString() {
        return "AwaitRelease(released=" + released + ", abort=" + abort + ")";
    }

}
