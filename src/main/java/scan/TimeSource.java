/*
 * Declares availability, a duration, and sampling a value pair at a time.
 */
package scan;

public interface TimeSource {

    boolean isAvailable();

    ValuePair sampleAt(long extTimeMs);

    long getDuration();

}
