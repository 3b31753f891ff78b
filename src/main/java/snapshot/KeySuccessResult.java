package snapshot;

/** The wrapped blob (wrap) or the plaintext (unwrap). */
public final class KeySuccessResult extends KeyResult {
    public final byte[] bytes;

    public KeySuccessResult(byte[] bytes) {
        this.bytes = bytes;
    }
}
