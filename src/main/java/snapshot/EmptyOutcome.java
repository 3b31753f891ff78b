/*
 * Offers a single shared empty reclaim outcome that carries no data.
 */
package snapshot;

public final class EmptyOutcome extends ReclaimOutcome {
    public static final EmptyOutcome INSTANCE = new EmptyOutcome();
}
