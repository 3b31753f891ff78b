/*
 * Builds string ids from the current millisecond time, encoded in a 64-character alphabet. nextId
 * keeps the last timestamp and a counter in shared static fields to tell apart ids made in one
 * millisecond.
 */
package app.ids;

import java.util.Date;
import java.util.HashMap;

public abstract class IdGenerator {

    public static final char[] digits =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray();

    public static final int base = digits.length;
    public static final HashMap digitIndex = new HashMap(base);

    static {
        for (int i = 0; i < base; i++) {
            digitIndex.put(digits[i], i);
        }
    }

    public static String lastTimestamp;
    public static int counter = 0;

    // Writes the value in base 64 with the digits alphabet
    public static String encode(long value) {
        StringBuilder buf = new StringBuilder();
        do {
            // Digits come out least significant first and are prepended, so 65 gives 65 % 64 = 1,
            // then 1, making "11"; the do-while makes 0 encode as "0".
            int digit = (int) (value % base);
            buf.insert(0, digits[digit]);
            value = value / base;
        } while (value > 0);
        return buf.toString();
    }

    // Ids made within the same millisecond get a counter suffix
    public static String nextId() {
        final String timestamp = encode(new Date().getTime());
        if (!timestamp.equals(lastTimestamp)) {
            lastTimestamp = timestamp;
            counter = 0;
            return timestamp;
        } else {
            // The first id of a millisecond has no suffix, and the repeats after it get ".0", ".1"
            // and so on.
            return timestamp + "." + encode(counter++);
        }
    }
}
