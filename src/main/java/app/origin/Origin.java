/*
 * Wraps a byte array as a value; the constructor rejects null with a NullPointerException naming
 * origin.
 */
package app.origin;

import util.BaseValue;

import java.util.Objects;

public final class Origin extends BaseValue {
    public final Object origin;

    public  Origin (byte[] origin) {
        this.origin = Objects.requireNonNull(origin, "origin");
    }

    @Override
    public String toString() {
        return Origin.class.getSimpleName() + "[" + this.origin.toString() + "]";
    }
}
