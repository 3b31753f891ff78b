package snapshot;

/** Result of a journal delete or write. */
public abstract class DeleteResult {
}
