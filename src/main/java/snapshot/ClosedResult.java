/*
 * Offers a single shared closed result that holds no data.
 */
package snapshot;

public final class ClosedResult extends ResultBase {
    public static final ClosedResult INSTANCE = new ClosedResult();
}
