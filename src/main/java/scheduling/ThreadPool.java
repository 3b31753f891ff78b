package scheduling;

/** The DNS publisher's clock: now() is the current time in ms, as a Long. */
public interface ThreadPool {
  Object now();
}
