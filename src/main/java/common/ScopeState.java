package common;

/** The account scope stored in META. */
public abstract class ScopeState {
}
