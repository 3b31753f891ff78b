/*
 * A SnapshotValue case. current is a boxed Long so it can hold null.
 */
package snapshot;

/** Another publish moved the pointer; current is null when no pointer exists. */
public final class PointerChanged extends SnapshotValue {
    public final Long current;

    public PointerChanged(Long current) {
        this.current = current;
    }
}
