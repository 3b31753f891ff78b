package snapshot;

/** The remote run time as a start or stop sync reads it: known, or unavailable with a reason. */
public abstract sealed class StartSync permits OkValue, UnavailableSignal {
}
