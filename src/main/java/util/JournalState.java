package util;

/** Result of reading JOURNAL (SnapshotStore.readJournal). */
public abstract class JournalState {
}
