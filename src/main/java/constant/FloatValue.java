/*
 * Holds one float as an immutable EncodedValue, set once.
 */
package constant;

import value.EncodedValue;

public final class FloatValue implements EncodedValue {
    public final float value;

    public FloatValue(float value) {
        this.value = value;
    }
}
