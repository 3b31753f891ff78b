/*
 * A Runnable that delivers one transport list to the NetworkMonitor's listener when it runs.
 */
package tasks;

import net.ixrino.NetworkMonitor;

import java.util.List;

/** Hands a transport list to the monitor's listener. */
public final class PostTask implements Runnable {
    private final NetworkMonitor owner;
    private final List<String> transports;

    /** kind is the tag of the merged task class; 3 is the only one used. */
    public PostTask(NetworkMonitor owner, List<String> transports, int kind) {
        this.owner = owner;
        this.transports = transports;
    }

    @Override
    public void run() {
        // owner.listener is read when the task runs, so a listener set after the task was created
        // still receives the list.
        owner.listener.update(transports);
    }
}
