/*
 * Inherits index reading from IndexValue, arg + 1 bytes wide; ctx is not stored.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

public final class MethodHandleValue extends IndexValue {
    public MethodHandleValue(ValueContext ctx, ValueReader reader, int arg) {
        super(reader, arg);
    }
}
