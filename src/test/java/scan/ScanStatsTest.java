/*
 * Tests ScanStats: its per-package failure counters and the log lines they write, the frame header
 * parser that fills its fields, and the equality and text of ValuePair. Log output is read back
 * from ShadowLog for the tag the class writes under.
 */
package scan;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScanStatsTest {
    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[FlClash]")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void countsEachFailedPackageOnceAndSummarises() {
        ScanStats stats = new ScanStats();
        Exception cause = new Exception("bad zip");
        // Two unreadable dex entries in one package count once and log once, and only the first
        // entry name appears.
        stats.onDexUnreadable("com.x", "classes.dex", cause);
        stats.onDexUnreadable("com.x", "classes2.dex", cause);
        // A classify failure in the same package is counted separately, in otherFailures.
        stats.onClassifyFailed("com.x", cause);
        stats.logSummary();
        assertEquals(1, stats.dexFailures);
        assertEquals(1, stats.otherFailures);
        List<String> expected = new ArrayList<>();
        expected.add("[pkg-scan] dex unreadable: com.x entry=classes.dex");
        expected.add("[pkg-scan] classify failed: com.x");
        expected.add("[pkg-scan] summary: scanned=0 denied=0 gone=0 dexFail=1 labelFallback=0 otherFail=1");
        assertEquals(expected, logged());
    }

    @Test
    public void logsOnlyTheFirstTenPackages() {
        ScanStats stats = new ScanStats();
        // All twelve are counted but only the first ten log a line, so p9 is the last one logged.
        for (int i = 0; i < 12; i++) stats.onClassifyFailed("p" + i, null);
        assertEquals(12, stats.otherFailures);
        assertEquals(10, logged().size());
        assertEquals("[pkg-scan] classify failed: p9", logged().get(9));
    }

    /**
     * Joins the seven fields the parser fills, in the order the expected strings list them.
     */
    private static String header(ScanStats s) {
        return s.scanned + " " + s.seenByKind + " " + s.gone + " " + s.labelFallbacks + " " + s.denied + " " + s.otherFailures + " " + s.dexFailures;
    }

    @Test
    public void parsesMpegAudioFrameHeaders() {
        // In the first case, 1152 samples at 128000 bit/s and 44100 Hz give 1152 / 8 × 128000 /
        // 44100 = 417 whole bytes. The second differs only by the padding bit and gets 418.
        String[][] cases = {
            {"FFFB9064", "3 audio/mpeg 44100 128000 417 1152 2"},
            {"FFFB9264", "3 audio/mpeg 44100 128000 418 1152 2"},
            {"FFF39064", "2 audio/mpeg 22050 80000 261 576 2"},
            {"FFE39064", "0 audio/mpeg 11025 80000 522 576 2"},
            {"FFFD9004", "3 audio/mpeg-L2 44100 160000 522 1152 2"},
            {"FFFF10C4", "3 audio/mpeg-L1 44100 32000 32 384 1"},
            {"FFF710C4", "2 audio/mpeg-L1 22050 32000 68 384 1"},
        };
        for (String[] c : cases) {
            ScanStats stats = new ScanStats();
            // The header is parsed as a long first because values at or above 0x80000000 overflow
            // Integer.parseInt; the cast keeps the bits.
            assertTrue(c[0], stats.parseFrameHeader((int) Long.parseLong(c[0], 16)));
            assertEquals(c[0], c[1], header(stats));
        }
    }

    @Test
    public void rejectsInvalidMpegHeaders() {
        // No sync, reserved version, reserved layer, free and bad bitrate, reserved sample rate.
        for (String h : new String[] {"7FFB9064", "FFEB9064", "FFF99064", "FFFB0064", "FFFBF064", "FFFB9C64"}) {
            ScanStats stats = new ScanStats();
            assertFalse(h, stats.parseFrameHeader((int) Long.parseLong(h, 16)));
            // A rejected header leaves the counters untouched.
            assertEquals(h, 0, stats.scanned);
        }
    }

    @Test
    public void seekPointPairs() {
        ValuePair same = new ValuePair(new SamplePoint(0, 44), new SamplePoint(0, 44));
        ValuePair two = new ValuePair(new SamplePoint(0, 44), new SamplePoint(1000, 90));
        // Two equal points print as a single entry.
        assertEquals("[[timeUs=0, position=44]]", same.toString());
        assertEquals("[[timeUs=0, position=44], [timeUs=1000, position=90]]", two.toString());
        assertEquals(two, new ValuePair(new SamplePoint(0, 44), new SamplePoint(1000, 90)));
        assertEquals(two.hashCode(), new ValuePair(new SamplePoint(0, 44), new SamplePoint(1000, 90)).hashCode());
        assertNotEquals(same, two);
    }
}
