/*
 * Used as a flow's start action: emits one value, chosen by kind, to the collector before the
 * flow's own values.
 */
package app.common

import android.content.Context
import android.os.PowerManager
import app.service2.StartLimit
import com.mivario.clash.R
import kotlinx.coroutines.flow.FlowCollector

/** A flow's first value, by kind: 18 whether the screen is on, 19 the notification channel's name. */
class StartStep<T>(private val host: StartLimit, private val kind: Int) : suspend (FlowCollector<T>) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(collector: FlowCollector<T>) {
        val value: Any =
            when (kind) {
                // Kind 18 gives PowerManager.isInteractive; every other kind, not only 19, gives
                // the app_name string.
                18 -> (host.service.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
                else -> host.service.getString(R.string.app_name)
            }
        // The unchecked cast holds only when T matches the kind: Boolean for 18, String otherwise.
        // A mismatch fails later, where the collector uses the value.
        collector.emit(value as T)
    }
}
