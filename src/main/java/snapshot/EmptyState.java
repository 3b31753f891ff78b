/*
 * A RecoverState variant with no data, shared through the single INSTANCE.
 */
package snapshot;

import common.RecoverState;

public final class EmptyState extends RecoverState {
    public static final EmptyState INSTANCE = new EmptyState();
}
