/*
 * Formats a throwable for logs; a null message prints as "Name: null".
 */
package util;

public final class ErrorFormatter {
    private ErrorFormatter() {}

    /** The error's class name and message, as "Name: message". */
    public static String format(Throwable error) {
        return error.getClass().getSimpleName() + ": " + error.getMessage();
    }
}
