/*
 * Holds one signed 16-bit short as an immutable EncodedValue.
 */
package constant;

import value.EncodedValue;

public final class ShortValue implements EncodedValue {
    public final short value;

    public ShortValue(short value) {
        this.value = value;
    }
}
