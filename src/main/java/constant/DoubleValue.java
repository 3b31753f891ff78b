/*
 * Holds one double as an immutable EncodedValue, set once.
 */
package constant;

import value.EncodedValue;

public final class DoubleValue implements EncodedValue {
    public final double value;

    public DoubleValue(double value) {
        this.value = value;
    }
}
