/*
 * Holds one 16-bit unsigned char as an immutable EncodedValue.
 */
package constant;

import value.EncodedValue;

public final class CharValue implements EncodedValue {
    public final char value;

    public CharValue(char value) {
        this.value = value;
    }
}
