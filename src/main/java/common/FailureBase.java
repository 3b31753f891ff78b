package common;

/** Result of reading POINTER (SnapshotStore.readPointer). */
public abstract class FailureBase {
}
