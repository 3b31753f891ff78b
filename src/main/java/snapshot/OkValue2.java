/*
 * A HandoffState variant carrying a String value, with null-tolerant equality on that value.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import util.HandoffState;

public final class OkValue2 extends HandoffState {
    public final String value;

    public OkValue2(String value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkValue2)) {
            return false;
        }
        OkValue2 okValue2 = (OkValue2) other;
        return Intrinsics.areEqual(this.value, okValue2.value);
    }

    public int hashCode() {
        // value is not null-checked on construction, yet it is dereferenced here, so it must be
        // non-null to hash.
        return this.value.hashCode();
    }

    public String toString() {
        return "Ok(value=" + this.value + ")";
    }
}
