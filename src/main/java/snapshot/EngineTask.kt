/*
 * Waits for the ProxyController's first non-null state, then, if that state holds a binder, runs a
 * query chosen by kind on Dispatchers.Default and returns its non-null result. A missing binder or
 * a null result throws an Exception whose message is the state's second element.
 */
package snapshot

import android.os.IBinder
import engine.EngineQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import service.ProxyController

class EngineTask(
    private val kind: Int,
    private val host: ProxyController
) {
    private var result: Pair<IBinder?, String?>? = null
    suspend operator fun invoke(): Any? {
        result = host.state.filterNotNull().first()
        result!!.first?.let { b ->
            val r = withContext(Dispatchers.Default) {
                // Kinds 0 and 2 use EngineQuery modes 1 and 2, kind 1 awaits the result interface,
                // and every other kind uses mode 3.
                when (kind) {
                    0 -> EngineQuery(b, 1)()
                    1 -> awaitResultInterface(b)
                    2 -> EngineQuery(b, 2)()
                    else -> EngineQuery(b, 3)()
                }
            }
            if (r != null) return r
        }
        throw Exception(result!!.second as String?)
    }
}
