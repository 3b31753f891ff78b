/*
 * Only TRUE and FALSE exist because the constructor is private, so callers can compare these by
 * reference.
 */
package constant;

import value.EncodedValue;

public final class BooleanValue implements EncodedValue {
    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    public final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }
}
