/*
 * Implementors receive each published list through a single emit call.
 */
package coroutines;

/** The DNS signal: receives each comma-separated list of DNS servers that its owner publishes. */
public interface DnsSignal {
  void emit(String value);
}
