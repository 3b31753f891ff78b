package dexfile;

/** The dex file that values are read from; the readers only pass it along. */
public final class ValueContext {
}
