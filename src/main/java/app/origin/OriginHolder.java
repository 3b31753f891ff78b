/*
 * Base type giving subclasses a mutable Origin field, null until assigned.
 */
package app.origin;

import util.BaseValue;

public abstract class OriginHolder extends BaseValue {
    public Origin origin;
}
