/*
 * Successful pointer result that wraps a Candidate. Two results are equal when their candidates
 * are equal, and the hash is the candidate's own hash, which keeps it consistent with equals.
 * toString prints the result as Ok(request=...).
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class OkRequest extends PointerResult {
    public final Candidate request;

    public OkRequest(Candidate candidate) {
        this.request = candidate;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkRequest)) {
            return false;
        }
        OkRequest that = (OkRequest) other;
        if (!Intrinsics.areEqual(this.request, that.request)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.request.hashCode();
    }

    public final String toString() {
        return "Ok(request=" + this.request + ")";
    }
}
