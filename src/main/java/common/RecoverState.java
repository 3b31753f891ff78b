package common;

/** How recover classifies the journal. */
public abstract class RecoverState {
}
