package util;

/** Result of reading the handoff session. */
public abstract class HandoffState {
}
