package value;

/** A decoded dex encoded_value. */
public interface EncodedValue {
}
