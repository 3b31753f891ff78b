package app.origin;

/** Holds the ContextBase that made it. */
public final class ContextHelper {
    public final ContextBase base;

    public ContextHelper(ContextBase base) {
        this.base = base;
    }
}
