package snapshot;

/** Result of ServiceController.classifyStartResult. */
public abstract sealed class StartAttemptResult permits Started, Rejected, CleanupPending {
}
