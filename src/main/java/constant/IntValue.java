/*
 * Holds one signed int as an immutable EncodedValue.
 */
package constant;

import value.EncodedValue;

public final class IntValue implements EncodedValue {
    public final int value;

    public IntValue(int value) {
        this.value = value;
    }
}
