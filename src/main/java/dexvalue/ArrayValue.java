/*
 * Reads every element in the constructor, leaving the reader after the last one; a size of 0 gives
 * an empty list.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

import dynamite.loader.DynamiteClassLoaders;

import java.util.ArrayList;
import java.util.List;

import value.EncodedValue;

/** encoded_array: a ULEB128 size, then that many values. */
public final class ArrayValue implements EncodedValue {
    public final List<EncodedValue> values = new ArrayList<>();

    public ArrayValue(ValueContext ctx, ValueReader reader) {
        for (int n = reader.readVarint(); n > 0; n--) {
            values.add(DynamiteClassLoaders.readEncodedValue(ctx, reader));
        }
    }
}
