/*
 * The success case of KeyResult. The array is stored as passed, not copied.
 */
package snapshot;

/** The wrapped blob (wrap) or the plaintext (unwrap). */
public final class KeySuccessResult extends KeyResult {
    public final byte[] value;

    public KeySuccessResult(byte[] value) {
        this.value = value;
    }
}
