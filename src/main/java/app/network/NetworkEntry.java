package app.network;

import java.util.List;

/**
 * State kept per network: a priority, a deadline compared against the clock, and its DNS
 * addresses.
 */
public final class NetworkEntry {

  public int priority;

  /**
   * A deadline later than the clock's now adds 10 to this entry's score.
   */
  public long deadline;

  public List addresses;
}
