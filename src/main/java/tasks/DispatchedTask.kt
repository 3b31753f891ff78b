/*
 * Packs three blocking engine steps into one callable. The private constructor stores a kind and
 * up to three untyped arguments, and each public constructor fixes the kind. invoke casts the
 * arguments back and makes the call.
 */
package tasks

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.service.AckState
import app.service.VpnEngine
import snapshot.EventBinder

/** One blocking step of a MultiTask: a remote call on the bound engine, or the bind itself. */
class DispatchedTask private constructor(private val kind: Int, private val a: Any?, private val b: Any?, private val c: Any?) {
    /** Aborts leg id with trigger. */
    constructor(remote: IBinder, trigger: String, id: String) : this(0, remote, trigger, id)

    /** Sends the core's events to listener through an EventBinder keeping its chunks in parts; null sends them nowhere. */
    constructor(remote: IBinder, listener: Function1<*, *>?, parts: HashMap<String, Int>) : this(1, remote, listener, parts)

    constructor(context: Context, intent: Intent, connection: ServiceConnection) : this(2, context, intent, connection)

    @Suppress("UNCHECKED_CAST")
    operator fun invoke(): Any? =
        when (kind) {
            // abort takes the id before the trigger. Its int result maps to an AckState by
            // ordinal, and an out-of-range result such as -1 gives null.
            0 -> AckState.entries.getOrNull(VpnEngine.asInterface(a as IBinder).abort(c as String, b as String))
            // A null listener passes null to setEventListener.
            1 -> VpnEngine.asInterface(a as IBinder).setEventListener((b as Function1<Any?, Any?>?)?.let { EventBinder(c as HashMap<Any?, Any?>, it) })
            else -> (a as Context).bindService(b as Intent, c as ServiceConnection, Context.BIND_AUTO_CREATE)
        }
}
