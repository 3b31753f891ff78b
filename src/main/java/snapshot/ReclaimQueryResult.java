package snapshot;

/** Result of the epoch reads and advances. */
public abstract sealed class ReclaimQueryResult permits OkReclaimable, UnavailableResult {
}
