package common;

/** Whether META holds an unfinished epoch advance. */
public abstract class EpochPendingState {
}
