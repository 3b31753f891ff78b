package snapshot;

/** What a start plans under the lock: answer at once, join the current attempt, or run a new one. */
public abstract sealed class StartResult permits Answer, Join, Mint {
}
