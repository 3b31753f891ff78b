/*
 * Keeps per-network entries in an insertion-ordered map and, on each updateDns call, picks one
 * entry and publishes its DNS addresses through the shared DeadlineState singleton. Every publish
 * carries this instance's owner id, and DeadlineState.publish reports whether it was delivered.
 * Delivered lists are cached, so repeating the same list is skipped. The constructor claims the
 * owner id under the singleton's lock. close tears down the linger jobs, publishes an empty string
 * if a list is still cached, then releases the owner id.
 */
package app.network;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

import coroutines.DnsSignal;

import jobs.JobRegistry;

import kotlin.collections.CollectionsKt;

import util.ErrorFormatter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import service.DeadlineState;

/**
 * Picks the preferred network from the tracked ones and publishes its DNS addresses as a
 * comma-separated list, as long as this instance owns the signal.
 */
public final class DnsPublisher {

  public final DnsSignal signal;
  public final Function0 clock;
  public final JobRegistry lingerState;
  public final Function1 logger;
  public LifecycleState state;
  public final LinkedHashMap networks;
  public List lastPublished;
  public final long ownerId;

  public DnsPublisher(DnsSignal signal, Function0 clock, JobRegistry lingerState, Function1 logger) {
    DeadlineState deadlineState = DeadlineState.INSTANCE;
    this.signal = signal;
    this.clock = clock;
    this.lingerState = lingerState;
    this.logger = logger;
    this.state = LifecycleState.OPEN;
    this.networks = new LinkedHashMap<>();
    this.lastPublished = CollectionsKt.emptyList();
    // Claim the next owner id and make it the current owner of the signal.
    long id;
    synchronized (deadlineState) {
      // Each new publisher takes the next counter value, so ids only grow (counter 4 gives id 5),
      // and becomes currentOwner straight away.
      id = deadlineState.counter + 1L;
      deadlineState.counter = id;
      deadlineState.currentOwner = id;
    }
    this.ownerId = id;
  }

  /** Stops the linger jobs, clears the published DNS list once and marks the publisher closed. */
  public final void close() {
    try {
      JobRegistry registry = this.lingerState;
      ((ConcurrentHashMap) registry.jobs).clear();
      BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new tasks.CoroutineBlock(registry, 6));
    } catch (Throwable error) {
      // A teardown failure is only logged, and closing goes on.
      logger.invoke("[net-observe] linger scheduler teardown failed: " + ErrorFormatter.format(error));
    }
    synchronized (this) {
      // This makes a repeated close a no-op for the DNS and ownership steps, but the linger
      // teardown above still runs on every call.
      if (this.state == LifecycleState.CLOSED) {
        return;
      }
      try {
        this.networks.clear();
        // An empty string is published only when a non-empty list is cached, so it clears the
        // signal at most once.
        if (!lastPublished.isEmpty()) {
          DeadlineState deadlineState = DeadlineState.INSTANCE;
          long j = this.ownerId;
          boolean delivered = deadlineState.publish(j, "", this.signal);
          logger.invoke("[net-observe] final dns clear delivered=" + delivered + " owner=" + j);
          this.lastPublished = CollectionsKt.emptyList();
        }
      } catch (Throwable error) {
        try {
          logger.invoke("[net-observe] final dns publish failed: " + ErrorFormatter.format(error));
        } finally {
          // Even if the final clear throws, the owner id is released and the state becomes CLOSED.
          DeadlineState.INSTANCE.release(this.ownerId);
          this.state = LifecycleState.CLOSED;
        }
        return;
      }
      DeadlineState.INSTANCE.release(this.ownerId);
      this.state = LifecycleState.CLOSED;
    }
  }

  public final void updateDns() {
    Function1 logger = this.logger;
    long ownerId = this.ownerId;
    Iterable iterable = this.networks.values();
    // The clock is read once, so every entry is scored against the same instant.
    long now = ((Number) this.clock.invoke()).longValue();
    // Pick the network with the lowest score; one whose deadline is still ahead scores 10 more.
    Iterator iterator = iterable.iterator();
    Object head;
    if (!iterator.hasNext()) {
      head = null;
    } else {
      head = iterator.next();
      if (iterator.hasNext()) {
        NetworkEntry first = (NetworkEntry) head;
        // Example: priority 3 with its deadline still ahead scores 13, and priority 5 past its
        // deadline scores 5, so the second entry wins.
        int bestScore = first.priority + (first.deadline > now ? 10 : 0);
        do {
          Object next = iterator.next();
          NetworkEntry candidate = (NetworkEntry) next;
          int score = candidate.priority + (candidate.deadline > now ? 10 : 0);
          // The strict comparison keeps the earlier entry on ties, in map insertion order.
          if (bestScore > score) {
            head = next;
            bestScore = score;
          }
        } while (iterator.hasNext());
      }
    }
    NetworkEntry chosen = (NetworkEntry) head;
    // With no networks the payload is empty, which publishes an empty string once if something was
    // published before.
    List payload = chosen == null ? CollectionsKt.emptyList() : CollectionsKt.toList(chosen.addresses);
    if (payload.equals(this.lastPublished)) {
      return;
    }
    boolean delivered;
    try {
      // Addresses are joined with commas and no prefix, suffix or limit, so [a, b] becomes "a,b".
      delivered = DeadlineState.INSTANCE.publish(ownerId, CollectionsKt.joinToString(payload, ",", "", "", -1, "...", null), this.signal);
    } catch (Throwable error) {
      // lastPublished is left as it was, so the next call with the same payload tries again.
      logger.invoke("[net-observe] dns publish failed (will retry on the next event): " + ErrorFormatter.format(error));
      return;
    }
    if (!delivered) {
      logger.invoke("[net-observe] dns publish dropped: a newer service instance owns the signal (owner=" + ownerId + ")");
    } else {
      // The cache is updated only after a delivered publish; a dropped publish leaves it
      // unchanged.
      this.lastPublished = payload;
    }
  }
}
