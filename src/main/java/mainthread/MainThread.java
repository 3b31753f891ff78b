/*
 * Builds a new main-looper handler on each call, for posting from any thread.
 */
package mainthread;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    /** A handler on the main looper. */
    public static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }
}
