/*
 * Builds one exception whose message grows as it passes up through nested encoded_value reads.
 * wrap either wraps the original throwable or reuses this exception, and appends one line for each
 * level. getMessage joins the base message with those lines.
 */
package failure;

/** A bad encoded_value; each enclosing read adds a context line to the message. */
public class EncodedValueException extends RuntimeException {
    private final StringBuilder context = new StringBuilder();

    public EncodedValueException(Throwable cause, String format, Object... args) {
        super(String.format(format, args), cause);
    }

    /** Adds a context line to e, wrapping it first unless it is already one of these. */
    public static RuntimeException wrap(Throwable e, String format, Object... args) {
        EncodedValueException ex = e instanceof EncodedValueException
                ? (EncodedValueException) e : new EncodedValueException(e, "%s", e);
        ex.context.append('\n').append(String.format(format, args));
        return ex;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + context;
    }
}
