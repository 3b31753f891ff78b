/*
 * An OutcomeRoot case. pointer is a boxed Long, so an absent pointer is null.
 */
package snapshot;

/** The pointer version moved since staging; pointer is null when no pointer exists. */
public final class PointerMismatch extends OutcomeRoot {
    public final Long pointer;

    public PointerMismatch(Long pointer) {
        this.pointer = pointer;
    }
}
