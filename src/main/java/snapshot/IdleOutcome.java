/*
 * Offers a single shared idle outcome that carries no data.
 */
package snapshot;

public final class IdleOutcome extends OutcomeRoot {
    public static final IdleOutcome INSTANCE = new IdleOutcome();
}
