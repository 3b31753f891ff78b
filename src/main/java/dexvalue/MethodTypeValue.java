/*
 * A method-type encoded value, built by handing reader and arg to IndexValue.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

public final class MethodTypeValue extends IndexValue {
    public MethodTypeValue(ValueContext ctx, ValueReader reader, int arg) {
        super(reader, arg);
    }
}
