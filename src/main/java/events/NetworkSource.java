/*
 * The producing side for a NetworkListener, which receives each list of transport names.
 */
package events;

/** A source of transport updates: start feeds one listener until onCancel. */
public interface NetworkSource {
    void start(NetworkListener listener);

    void onCancel();
}
