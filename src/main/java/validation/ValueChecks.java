/*
 * Guards encoded_value parsing: check throws, with both numbers in the message, only when arg is
 * above max, so arg equal to max passes.
 */
package validation;

import failure.EncodedValueException;

public final class ValueChecks {
    /** Fails if an encoded_value's arg exceeds what its type allows. */
    public static void check(int arg, int max) {
        if (arg > max) {
            throw new EncodedValueException(null, "Invalid encoded_value arg %d (at most %d)", arg, max);
        }
    }
}
