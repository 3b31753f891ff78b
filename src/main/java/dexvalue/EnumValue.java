/*
 * Inherits index reading from IndexValue, arg + 1 bytes wide; ctx is not stored.
 */
package dexvalue;

import dexfile.ValueContext;

import dexreader.ValueReader;

public final class EnumValue extends IndexValue {
    public EnumValue(ValueContext ctx, ValueReader reader, int arg) {
        super(reader, arg);
    }
}
