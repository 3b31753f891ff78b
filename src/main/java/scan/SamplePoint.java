/*
 * An immutable value that pairs a media time with a byte offset. equals and hashCode both use both
 * fields.
 */
package scan;

/** A seek point: a time in microseconds and the byte position where it starts. */
public final class SamplePoint {
    public final long timeUs;
    public final long position;

    public SamplePoint(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SamplePoint other = (SamplePoint) o;
        return timeUs == other.timeUs && position == other.position;
    }

    @Override
    public int hashCode() {
        // The int casts keep the low 32 bits of each long. For example, timeUs 1 with position 2
        // hashes to 31 * 1 + 2 = 33.
        return 31 * (int) timeUs + (int) position;
    }

    @Override
    public String toString() {
        return "[timeUs=" + timeUs + ", position=" + position + "]";
    }
}
