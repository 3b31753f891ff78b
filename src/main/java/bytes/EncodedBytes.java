/*
 * Keeps the array it is given, not a copy, so readers see any later change to it.
 */
package bytes;

/** The bytes that a ValueReader reads; offsets into them are absolute. */
public final class EncodedBytes {
    public final byte[] bytes;

    public EncodedBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
