/*
 * asInterface turns a received binder into a new ModuleHandle around it and turns a null binder
 * into null, never an empty handle.
 */
package wrapper;

import android.os.IBinder;
import android.os.IInterface;

/** An object handed across the binder as a binder of its own. */
public interface ObjectWrapper extends IInterface {
    /** The handle for a received binder, or null. */
    static ModuleHandle asInterface(IBinder binder) {
        return binder == null ? null : new ModuleHandle(binder);
    }
}
