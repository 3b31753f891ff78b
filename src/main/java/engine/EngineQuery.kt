/*
 * Gets the engine interface from the binder on every call. Kind 1 returns the result of stop; any
 * other kind returns null and makes no remote call.
 */
package engine

import android.os.IBinder
import app.service.VpnEngine

/** A no-argument call on the bound engine; kind 1, the legacy stop, is the one with a caller. */
class EngineQuery(private val binder: IBinder, private val kind: Int) {
    operator fun invoke(): Any? = if (kind == 1) VpnEngine.asInterface(binder).stop() else null
}
