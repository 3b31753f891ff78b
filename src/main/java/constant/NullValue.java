/*
 * INSTANCE is the only object, since the constructor is private.
 */
package constant;

import value.EncodedValue;

public final class NullValue implements EncodedValue {
    public static final NullValue INSTANCE = new NullValue();

    private NullValue() {}
}
