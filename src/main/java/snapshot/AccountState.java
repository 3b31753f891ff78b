package snapshot;

/** Result of SnapshotStore.setAccountScope. */
public abstract sealed class AccountState permits OkWithEpoch, UnavailableState {
}
