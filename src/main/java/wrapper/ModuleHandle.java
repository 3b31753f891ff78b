/*
 * Keeps a received IBinder unchanged and returns it from asBinder, so the handle goes back across
 * the binder as that same binder.
 */
package wrapper;

import android.os.IBinder;

/** A wrapped object received from the loader, such as a loaded module's context. */
public final class ModuleHandle implements ObjectWrapper {
    private final IBinder binder;

    public ModuleHandle(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
