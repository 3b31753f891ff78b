/*
 * A process-wide singleton. Its synchronized methods compare the caller's id with currentOwner, so
 * once a newer owner takes over, a stale publisher's emit and release are ignored.
 */
package service;

import coroutines.DnsSignal;

/**
 * Who owns the DNS signal: each DnsPublisher takes the next id and becomes the owner. Only the
 * owner's values reach the signal, and only the owner can release it.
 */
public final class DeadlineState {
    public static final DeadlineState INSTANCE = new DeadlineState();

    /** The last id handed out. */
    public long counter;
    /** The owning id, 0 when nobody owns the signal. */
    public long currentOwner;

    /** Delivers the value and returns true if owner still owns the signal, else returns false. */
    public synchronized boolean publish(long owner, String value, DnsSignal signal) {
        if (owner != currentOwner) {
            return false;
        }
        // emit runs inside the lock, so no change of owner can happen between the check and the
        // emit.
        signal.emit(value);
        return true;
    }

    public synchronized void release(long owner) {
        // A stale id leaves the current owner in place.
        if (currentOwner == owner) {
            currentOwner = 0L;
        }
    }
}
