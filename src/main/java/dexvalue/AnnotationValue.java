/*
 * The constructor parses the whole annotation, advancing the shared reader past its last element,
 * with each value decoded by DynamiteClassLoaders.readEncodedValue.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

import dynamite.loader.DynamiteClassLoaders;

import java.util.LinkedHashMap;
import java.util.Map;

import value.EncodedValue;

/** encoded_annotation: ULEB128 type_idx and size, then (ULEB128 name_idx, value) pairs. */
public final class AnnotationValue implements EncodedValue {
    public final int type;
    /**
     * LinkedHashMap keeps stream order; a repeated name_idx keeps its first position but takes the
     * last value.
     */
    public final Map<Integer, EncodedValue> elements = new LinkedHashMap<>();

    public AnnotationValue(ValueContext ctx, ValueReader reader) {
        type = reader.readVarint();
        for (int n = reader.readVarint(); n > 0; n--) {
            int name = reader.readVarint();
            elements.put(name, DynamiteClassLoaders.readEncodedValue(ctx, reader));
        }
    }

    /** Skips n name/value pairs. */
    public static void skipElements(ValueReader reader, int n) {
        // Advances the reader as far as the constructor would without keeping values; type and
        // size must already be consumed.
        for (; n > 0; n--) {
            reader.readVarint();
            DynamiteClassLoaders.skipEncodedValue(reader);
        }
    }
}
