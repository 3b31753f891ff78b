/*
 * A method encoded value, built by handing reader and arg to IndexValue.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

public final class MethodValue extends IndexValue {
    public MethodValue(ValueContext ctx, ValueReader reader, int arg) {
        super(reader, arg);
    }
}
