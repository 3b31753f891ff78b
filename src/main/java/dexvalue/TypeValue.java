/*
 * A type encoded value, built by handing reader and arg to IndexValue.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

public final class TypeValue extends IndexValue {
    public TypeValue(ValueContext ctx, ValueReader reader, int arg) {
        super(reader, arg);
    }
}
