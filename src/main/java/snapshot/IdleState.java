/*
 * A SettleResult variant with no data, shared through the single INSTANCE.
 */
package snapshot;

public final class IdleState extends SettleResult {
    public static final IdleState INSTANCE = new IdleState();
}
