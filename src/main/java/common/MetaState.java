package common;

/** Result of reading META (SnapshotStore.readMeta). */
public abstract class MetaState {
}
