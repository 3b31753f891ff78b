/*
 * Tests the reading and skipping of dex encoded_value data. Every successful read is repeated as a
 * skip over a fresh reader, and both must stop exactly at the end of the input. A value that reads
 * correctly but leaves trailing bytes, or skips a different length, therefore fails. Failures are
 * compared as full messages, with one line per value being read when the error arose, naming its
 * offset.
 */
package dynamite.loader;

import static org.junit.Assert.*;

import bytes.EncodedBytes;
import constant.*;
import dexfile.ValueContext;
import dexreader.ValueReader;
import dexvalue.*;
import failure.EncodedValueException;
import value.EncodedValue;

import org.junit.Test;

public class EncodedValueTest {
    /**
     * The ints are narrowed to bytes so that literals above 0x7F can be written unsigned.
     */
    private static ValueReader reader(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new ValueReader(new EncodedBytes(b), 0);
    }

    /** Reads one value, checks that a skip covers the same bytes, and returns the value. */
    private static EncodedValue read(int... bytes) {
        ValueReader r = reader(bytes);
        EncodedValue value = DynamiteClassLoaders.readEncodedValue(new ValueContext(), r);
        ValueReader s = reader(bytes);
        DynamiteClassLoaders.skipEncodedValue(s);
        assertEquals(r.offset, s.offset);
        // This also proves that each input below holds exactly one value with no spare bytes.
        assertEquals(bytes.length, r.offset);
        return value;
    }

    private static String failure(int... bytes) {
        try {
            DynamiteClassLoaders.readEncodedValue(new ValueContext(), reader(bytes));
        } catch (EncodedValueException e) {
            return e.getMessage();
        }
        fail();
        return null;
    }

    @Test
    public void readsEveryValueType() {
        assertEquals(-2, ((ByteValue) read(0x00, 0xFE)).value);
        // The header byte keeps the type in its low five bits and arg, the byte count minus one,
        // in the top three. 0x22 is type 0x02 with two bytes, read little-endian as 0x8000 and
        // sign-extended to -32768.
        assertEquals(-32768, ((ShortValue) read(0x22, 0x00, 0x80)).value);
        assertEquals(-1, ((ShortValue) read(0x02, 0xFF)).value);
        // Char values are zero-extended, so 0xFF stays 255 where the short above became -1.
        assertEquals(0xFF, ((CharValue) read(0x03, 0xFF)).value);
        assertEquals(0xFFFF, ((CharValue) read(0x23, 0xFF, 0xFF)).value);
        assertEquals(42, ((IntValue) read(0x04, 0x2A)).value);
        assertEquals(-1, ((IntValue) read(0x04, 0xFF)).value);
        assertEquals(0x7F000000, ((IntValue) read(0x64, 0, 0, 0, 0x7F)).value);
        assertEquals(-2L, ((LongValue) read(0x06, 0xFE)).value);
        assertEquals(0x0102030405060708L, ((LongValue) read(0xE6, 8, 7, 6, 5, 4, 3, 2, 1)).value);
        // Float bytes fill from the high end, so the single byte 0x3F becomes 0x3F000000, which is
        // 0.5f.
        assertEquals(0.5f, ((FloatValue) read(0x10, 0x3F)).value, 0);
        assertEquals(1.0f, ((FloatValue) read(0x30, 0x80, 0x3F)).value, 0);
        assertEquals(1.0, ((DoubleValue) read(0x31, 0xF0, 0x3F)).value, 0);
        // Null and boolean carry no data bytes, and a boolean's value is its arg, so 0x3F is true
        // and 0x1F false.
        assertSame(NullValue.INSTANCE, read(0x1E));
        assertSame(BooleanValue.TRUE, read(0x3F));
        assertSame(BooleanValue.FALSE, read(0x1F));
        // Index types read an unsigned index of arg + 1 bytes.
        int[] indexTypes = {0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B};
        for (int type : indexTypes) {
            assertEquals(5, ((IndexValue) read(type, 0x05)).index);
            assertEquals(0xFFFF, ((IndexValue) read(0x20 | type, 0xFF, 0xFF)).index);
        }
    }

    @Test
    public void readsNestedArraysAndAnnotations() {
        // 0x1C is an array: a ULEB128 count of 2, then the int 1 and a nested one-element array
        // holding 2.
        ArrayValue array = (ArrayValue) read(0x1C, 0x02, 0x04, 0x01, 0x1C, 0x01, 0x04, 0x02);
        assertEquals(1, ((IntValue) array.values.get(0)).value);
        assertEquals(2, ((IntValue) ((ArrayValue) array.values.get(1)).values.get(0)).value);

        // An annotation gives its type, its element count, then name and value pairs; the second
        // name, 0x80 0x01, is a two-byte ULEB128 read as 128.
        AnnotationValue annotation = (AnnotationValue) read(0x1D, 0x03, 0x02, 0x07, 0x3F, 0x80, 0x01, 0x1C, 0x00);
        assertEquals(3, annotation.type);
        assertSame(BooleanValue.TRUE, annotation.elements.get(7));
        assertEquals(0, ((ArrayValue) annotation.elements.get(128)).values.size());
        // A multi-byte type_idx is skipped as a whole.
        read(0x1D, 0x80, 0x01, 0x01, 0x00, 0x1E);
    }

    @Test
    public void badValuesFailWithWhereTheyBegan() {
        assertEquals("Invalid encoded_value type: 0x5\nError while reading encoded value at offset 0x0", failure(0x05));
        // 0x40 is a byte value with arg 2, where a byte allows only arg 0.
        assertEquals("Invalid encoded_value arg 2 (at most 0)\nError while reading encoded value at offset 0x0", failure(0x40, 0x01));
        // Each type's arg past its largest size.
        for (int h : new int[] {0x20, 0x42, 0x43, 0x84, 0x90, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9A, 0x9B, 0x3C, 0x3D, 0x3E, 0x5F}) {
            assertTrue(Integer.toHexString(h), failure(h, 0, 0, 0, 0, 0).startsWith("Invalid encoded_value arg"));
        }
        // A nested failure carries one offset line per enclosing value.
        assertEquals("Invalid encoded_value type: 0x5\nError while reading encoded value at offset 0x2"
                + "\nError while reading encoded value at offset 0x0", failure(0x1C, 0x01, 0x05));
        // A 4-byte index with the top bit set does not fit.
        assertTrue(failure(0x77, 0, 0, 0, 0x80).startsWith("Unsigned value out of range at offset 0x1"));
        // A ULEB128 size longer than 5 bytes, or past the int range.
        assertTrue(failure(0x1C, 0x80, 0x80, 0x80, 0x80, 0x80, 0x00).startsWith("Invalid or out of range uleb128"));
        // These five bytes decode to a value past the int range, so the size fails even though its
        // length is allowed.
        assertTrue(failure(0x1C, 0xFF, 0xFF, 0xFF, 0xFF, 0x08).startsWith("Invalid or out of range uleb128"));
        try {
            DynamiteClassLoaders.skipEncodedValue(reader(0x1C, 0x01, 0x05));
            fail();
        } catch (EncodedValueException e) {
            assertEquals("Invalid encoded_value type: 0x5\nError while skipping encoded value at offset 0x2"
                    + "\nError while skipping encoded value at offset 0x0", e.getMessage());
        }
    }
}
