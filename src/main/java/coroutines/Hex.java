package coroutines;

/** The DNS signal: receives each comma-separated list of DNS servers that its owner publishes. */
public interface Hex {
  void emit(String value);
}
