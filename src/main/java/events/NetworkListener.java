/*
 * The receiving side of a NetworkSource, called with lists of transport names.
 */
package events;

import java.util.List;

/** Receives the default network's transports. */
public interface NetworkListener {
    void update(List<String> transports);
}
