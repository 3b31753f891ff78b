/*
 * A cursor over EncodedBytes: every read consumes bytes at offset, low byte first, and leaves
 * offset just past them, so reads must follow the stream's order.
 */
package dexreader;

import bytes.EncodedBytes;

import failure.EncodedValueException;

/** Reads little-endian values from source, starting at offset and moving it forward. */
public final class ValueReader {
    public int offset;
    public final EncodedBytes source;

    public ValueReader(EncodedBytes source, int offset) {
        this.source = source;
        this.offset = offset;
    }

    private int next() {
        // & 0xff turns the signed byte into 0..255 before it is shifted.
        return source.bytes[offset++] & 0xff;
    }

    /** n bytes, sign-extended. */
    public int readInt(int n) {
        int value = 0;
        for (int i = 0; i < n; i++) value |= next() << (8 * i);
        int shift = 32 - 8 * n;
        // The shift moves the top byte's sign bit to bit 31 and back; n=1 with byte 0xFF gives
        // 0xFF000000 >> 24 = -1.
        return (value << shift) >> shift;
    }

    /** n bytes, sign-extended. */
    public long readLong(int n) {
        long value = 0;
        // The cast comes before the shift because an int shift of 32 or more wraps around.
        for (int i = 0; i < n; i++) value |= (long) next() << (8 * i);
        int shift = 64 - 8 * n;
        return (value << shift) >> shift;
    }

    /** n bytes, zero-extended. */
    public int readChar(int n) {
        return readUint(n);
    }

    /** n bytes, zero-extended; a value that does not fit a non-negative int is invalid. */
    public int readUint(int n) {
        int start = offset;
        int value = 0;
        for (int i = 0; i < n; i++) value |= next() << (8 * i);
        // Only n = 4 with the top bit set goes negative, e.g. FF FF FF FF; start names the value's
        // first byte.
        if (value < 0) {
            throw new EncodedValueException(null, "Unsigned value out of range at offset 0x%x", start);
        }
        return value;
    }

    /** n bytes as the high-order bytes of a float's bits. */
    public int readFloatBits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++) value |= next() << (8 * i);
        // Left-justifies the bytes: n=2 with bytes 00 41 gives 0x4100, shifted by 16 to
        // 0x41000000.
        return value << (8 * (4 - n));
    }

    /** n bytes as the high-order bytes of a double's bits. */
    public long readDoubleBits(int n) {
        long value = 0;
        for (int i = 0; i < n; i++) value |= (long) next() << (8 * i);
        return value << (8 * (8 - n));
    }

    /** An unsigned ULEB128 of at most 5 bytes that fits a non-negative int. */
    public int readVarint() {
        int start = offset;
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = next();
            // A fifth byte may set only bits 28 to 30; above 0x07 it would reach bit 31 or carry a
            // continuation bit.
            if (i == 4 && b > 0x07) {
                throw new EncodedValueException(null, "Invalid or out of range uleb128 at offset 0x%x", start);
            }
            // Seven bits per byte, low group first: E5 8E 26 give 0x65 + (0x0E << 7) + (0x26 <<
            // 14) = 624485.
            value |= (b & 0x7f) << (7 * i);
            if ((b & 0x80) == 0) break;
        }
        return value;
    }

    /** Skips an annotation's type_idx, a ULEB128 read as readVarint reads it. */
    public void align() {
        readVarint();
    }
}
