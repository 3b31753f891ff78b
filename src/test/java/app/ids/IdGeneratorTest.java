/*
 * Checks IdGenerator's base-64 encoding and the ids nextId hands out: a bare encoded stamp for a
 * new millisecond, then that stamp, a dot and an encoded counter for repeats within it.
 */
package app.ids;

import static org.junit.Assert.*;

import app.origin.Origin;

import org.junit.Test;

public class IdGeneratorTest {
    @Test
    public void encodesInBase64AndSuffixesRepeats() {
        assertEquals("0", IdGenerator.encode(0));
        assertEquals("_", IdGenerator.encode(63));
        // 64 rolls over to two digits, so the digits run from 0 for zero up to _ for 63.
        assertEquals("10", IdGenerator.encode(64));
        assertEquals("OlFvMW0", IdGenerator.encode(1700000000000L));
        // Clearing the shared last stamp makes the first id a bare stamp, so stamp is set before
        // any suffixed id is compared.
        IdGenerator.lastTimestamp = null;
        String stamp = null;
        int repeats = 0;
        int total = 0;
        for (int i = 0; i < 2000; i++) {
            String id = IdGenerator.nextId();
            int dot = id.indexOf('.');
            if (dot < 0) {
                // A new millisecond: the bare stamp, and the counter starts again.
                assertNotEquals(stamp, id);
                stamp = id;
                repeats = 0;
            } else {
                assertEquals(stamp, id.substring(0, dot));
                assertEquals(IdGenerator.encode(repeats++), id.substring(dot + 1));
                total++;
            }
        }
        // Fails if no two of the 2000 ids fell in one millisecond, since then the suffix branch
        // never ran.
        assertTrue(total > 0);
    }

    @Test
    public void originRequiresBytesAndPrintsTheArray() {
        byte[] bytes = {1};
        assertEquals("Origin[" + bytes + "]", new Origin(bytes).toString());
        assertThrows(NullPointerException.class, () -> new Origin(null));
    }
}
