package scan;

import android.util.Log;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Package-scan failure counters. The same fields also hold a parsed MPEG audio frame header,
 * see {@link #parseFrameHeader}.
 */
public final class ScanStats {
    public int scanned;
    public int denied;
    public int gone;
    public int dexFailures;
    public int labelFallbacks;
    public int otherFailures;
    /**
     * Packages already reported, per failure kind. After {@link #parseFrameHeader} it holds the
     * frame's MIME type instead.
     */
    public Serializable seenByKind;

    public ScanStats() {
        seenByKind = new LinkedHashMap<>();
    }

    /** Logs a warning unless more than ten packages have already been recorded. */
    public void logCapped(String msg, Exception cause) {
        int total = 0;
        // Sums the keys across every kind, including the one just added by markSeen, so the first
        // ten recorded packages are logged and the eleventh and later are not.
        for (Object set : ((LinkedHashMap<?, ?>) seenByKind).values()) total += ((Set<?>) set).size();
        if (total > 10) return;
        if (cause == null) Log.w("[FlClash]", msg);
        else Log.w("[FlClash]", msg, cause);
    }

    public void logSummary() {
        Log.w("[FlClash]", "[pkg-scan] summary: scanned=" + scanned + " denied=" + denied + " gone=" + gone + " dexFail=" + dexFailures + " labelFallback=" + labelFallbacks + " otherFail=" + otherFailures);
    }

    public void onDexUnreadable(String packageName, String entry, Exception cause) {
        // A package is counted and logged at most once per kind, because a repeat returns before
        // the counter is touched.
        if (!markSeen("dex", packageName)) return;
        dexFailures++;
        logCapped("[pkg-scan] dex unreadable: " + packageName + " entry=" + entry, cause);
    }

    public void onClassifyFailed(String packageName, Exception cause) {
        if (!markSeen("other", packageName)) return;
        otherFailures++;
        logCapped("[pkg-scan] classify failed: " + packageName, cause);
    }

    /** Returns true if the key was not yet recorded for this kind. */
    public boolean markSeen(String kind, String key) {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Set<String>> seen = (LinkedHashMap<String, Set<String>>) seenByKind;
        Set<String> set = seen.get(kind);
        if (set == null) {
            set = new LinkedHashSet<>();
            seen.put(kind, set);
        }
        // Set.add returns false for a duplicate and leaves the set unchanged.
        return set.add(key);
    }

    /**
     * Parses an MPEG audio frame header and stores the derived values in this object's fields.
     * Returns false if the header is not valid.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean parseFrameHeader(int header) {
        // The top 11 bits must all be set.
        if ((header & 0xffe00000) != 0xffe00000) return false; // frame sync
        // version
        int softId = (header >>> 19) & 3;
        // Version value 1 is reserved in the MPEG header; 3 selects the version 1 tables.
        if (softId == 1) return false;
        // layer
        int ll = (header >>> 17) & 3;
        if (ll == 0) return false;
        // bitrate index
        int ii = (header >>> 12) & 0xf;
        // Index 0 (free format) and 15 are rejected, so ii - 1 indexes the bitrate tables at
        // 0..13.
        if (ii == 0 || ii == 0xf) return false;
        // sample rate index
        int sI = (header >>> 10) & 3;
        if (sI == 0x3) return false;
        // From here the counters hold frame values: scanned is the version, gone the sample rate,
        // labelFallbacks the bitrate, denied the frame size, otherFailures the samples per frame
        // and dexFailures the channel count.
        scanned = softId;
        // Layer values 3, 2, 1 map to indexes 0, 1, 2.
        seenByKind = MpegAudioTables.mimeTypesByLayer[3 - ll];
        gone = MpegAudioTables.sampleRates[sI];

        // Non-version-1 rates are a half or a quarter of the table rate, so a rate of 44100
        // becomes 22050 or 11025.
        if (softId == 2) {
            gone /= 2;
        } else if (softId == 0) {
            gone /= 4;
        }
        int padding = (header >>> 9) & 1;
        switch (ll) {
            case 3: /* layer I */
                // 384 samples per frame
                otherFailures = 384;
                if (softId == 3) labelFallbacks = MpegAudioTables.bitratesV1Layer1[ii - 1];
                else labelFallbacks = MpegAudioTables.bitratesV2Layer1[ii - 1];
                // Division truncates before padding is added, and then everything is scaled by 4.
                // For example, bitrate 32000, rate 32000 and padding 1 give 4 * (12 + 1) = 52.
                denied = 4 * (12 * labelFallbacks / gone + padding);
                break;
            case 2: /* layer II */
                // 1152 samples per frame
                otherFailures = 1152;
                if (softId == 3) labelFallbacks = MpegAudioTables.bitratesV1Layer2[ii - 1];
                else labelFallbacks = MpegAudioTables.bitratesV2[ii - 1];
                denied = 144 * labelFallbacks / gone + padding;
                break;
            case 1: /* layer III */
                // 1152 samples per frame for version 1, else 576
                otherFailures = softId == 3 ? 1152 : 576;
                if (softId == 3) labelFallbacks = MpegAudioTables.bitratesV1Layer3[ii - 1];
                else labelFallbacks = MpegAudioTables.bitratesV2[ii - 1];
                // The factor is halved outside version 1 because those frames carry half as many
                // samples.
                denied = ((softId == 3 ? 144 : 72) * labelFallbacks / gone + padding);
                break;
            default:
                // Not reachable, because layer 0 was rejected above.
                throw new IllegalArgumentException();
        }
        // channel mode 3 means a single channel
        dexFailures = ((header >> 6) & 3) == 0x3 ? 1 : 2;
        return true;
    }

    public ScanStats(int i) {}
}
