/*
 * Holds one signed long as an immutable EncodedValue.
 */
package constant;

import value.EncodedValue;

public final class LongValue implements EncodedValue {
    public final long value;

    public LongValue(long value) {
        this.value = value;
    }
}
