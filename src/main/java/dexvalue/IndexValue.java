/*
 * arg 0 reads one byte and arg 3 reads four; readUint rejects an index above Integer.MAX_VALUE.
 */
package dexvalue;

import dexreader.ValueReader;

import value.EncodedValue;

/** A value that refers to a dex table entry by an unsigned index of arg + 1 bytes. */
public abstract class IndexValue implements EncodedValue {
    public final int index;

    protected IndexValue(ValueReader reader, int arg) {
        this.index = reader.readUint(arg + 1);
    }
}
