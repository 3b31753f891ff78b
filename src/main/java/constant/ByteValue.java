/*
 * Holds one signed byte as an immutable EncodedValue.
 */
package constant;

import value.EncodedValue;

public final class ByteValue implements EncodedValue {
    public final byte value;

    public ByteValue(byte value) {
        this.value = value;
    }
}
