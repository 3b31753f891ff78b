/*
 * The dataless success case of DeleteResult, shared as one instance.
 */
package snapshot;

public final class DeleteSucceeded extends DeleteResult {
    public static final DeleteSucceeded INSTANCE = new DeleteSucceeded();
}
