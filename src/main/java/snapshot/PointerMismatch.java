package snapshot;

/** The pointer version moved since staging; current is null when no pointer exists. */
public final class PointerMismatch extends OutcomeRoot {
    public final Long current;

    public PointerMismatch(Long current) {
        this.current = current;
    }
}
