/*
 * A daemon thread, so it never keeps the JVM alive. Its run holds its own monitor and waits.
 */
package threading;

/** A named thread that only waits on itself until interrupted, so that it stays alive. */
public final class NamedThread extends Thread {
    public NamedThread(ThreadGroup group, String name) {
        super(group, name);
        // setDaemon must be called before start, which is why it is set in the constructor.
        setDaemon(true);
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                while (true) {
                    // The loop waits again after any wake-up; only an interrupt ends the thread.
                    wait();
                }
            } catch (InterruptedException e) {
                // interrupted: end the thread
            }
        }
    }
}
