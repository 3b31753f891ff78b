package snapshot;

/** Thrown when verifying a candidate runs past its deadline. */
public final class DeadlineExceeded extends Exception {}
