package util;

/** Common base of the origin value types. */
public abstract class BaseValue {
}
