/*
 * Offers one shared CommittedState instance, a FailureBase subtype with no fields.
 */
package snapshot;

import common.FailureBase;

public final class CommittedState extends FailureBase {
    public static final CommittedState INSTANCE = new CommittedState();
}
