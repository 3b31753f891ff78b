package app.network;

/** Lifecycle of a [DnsPublisher]. */
public enum LifecycleState {

  OPEN,

  /**
   * Not assigned anywhere in this class; close moves straight from OPEN to CLOSED.
   */
  CLOSING,

  /**
   * Once reached, further close calls return immediately.
   */
  CLOSED,
  ;
}
