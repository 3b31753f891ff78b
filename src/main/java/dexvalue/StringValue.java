/*
 * A string encoded value, built by handing reader and arg to IndexValue.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

public final class StringValue extends IndexValue {
    public StringValue(ValueContext ctx, ValueReader reader, int arg) {
        super(reader, arg);
    }
}
