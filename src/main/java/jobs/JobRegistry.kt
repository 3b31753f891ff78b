/*
 * Holds per-key delayed actions on a main-thread coroutine scope, a lazily fetched
 * ConnectivityManager and a transport ranking. schedule puts each job in jobs before starting it,
 * and a completion handler removes the entry again. The SupervisorJob keeps one failing timer from
 * cancelling the others. Cancelling scope ends all of them.
 */
package jobs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.bridge.PackageScanLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** Keyed one-shot timers on the main thread, and the service's connectivity helpers. */
class JobRegistry(context: Context) {
    @JvmField
    val jobs = ConcurrentHashMap<Any, Job>()

    @JvmField
    val lazyConnectivityManager: Lazy<ConnectivityManager?> =
        lazy { context.getSystemService(ConnectivityManager::class.java) }

    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Runs action once after delayMs; an earlier timer of the same key is cancelled. */
    fun schedule(key: Any, delayMs: Long, action: () -> Any?) {
        // The job starts lazily, so its map entry and completion handler are in place before the
        // body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            delay(delayMs)
            action()
        }
        // put returns the previous job under the key, and that job is cancelled. Cancelling a job
        // that has already finished does nothing.
        jobs.put(key, job)?.cancel()
        // Drops the entry when the job ends, unless a newer job took the key.
        @Suppress("UNCHECKED_CAST")
        job.invokeOnCompletion(PackageScanLambda(this, key, job, 3) as (Throwable?) -> Unit)
        job.start()
    }

    companion object {
        /** Lower is preferred: ethernet 0, wifi 1, cellular 2, other 3, unknown 4. */
        @JvmStatic
        fun priorityOf(capabilities: NetworkCapabilities?): Int = when {
            capabilities == null -> 4
            // The checks run in order, so a network with both wifi and cellular transports ranks
            // 1.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 0
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
            else -> 3
        }
    }
}
