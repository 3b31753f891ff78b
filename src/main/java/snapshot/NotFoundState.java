/*
 * A JournalState variant with no data, shared through the single INSTANCE.
 */
package snapshot;

import util.JournalState;

public final class NotFoundState extends JournalState {
    public static final NotFoundState INSTANCE = new NotFoundState();
}
