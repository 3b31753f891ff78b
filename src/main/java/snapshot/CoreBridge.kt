/*
 * Wraps one shared ProxyController, bound to RemoteService, behind suspend calls that each fetch
 * the engine, run one remote operation under a 5000 ms timeout and turn a failure into a fallback
 * value or a Result. The private ProxyController extensions at the end do the remote work. They
 * wait on the controller's state flow for a binder, or throw its error. They then call the
 * VpnEngine interface or hand off to MultiTask, EngineTask or StartVpnLambda. Binding loss goes
 * out through engineRef, so a disconnect while it is null is dropped.
 */
package snapshot

import android.os.Binder
import app.service.AckState as StopResult
import app.service.EventSink as VpnListener
import snapshot.OkValue as DelaySuccess
import snapshot.StartSync as DelayResult
import snapshot.UnavailableSignal as DelayFailure
import app.service.VpnEngine
import com.mivario.clash.service.RemoteService
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import service.ProxyController
import util.intentFor

object CoreBridge {
    /** Told when the remote binding is lost; the plugin sets it after the engine exists. */
    @JvmField
    var engineRef: ((String) -> Unit)? = null

    // 使用懒加载确保单例引擎的初始化
    private val lazyEngine = lazy {
        // Built on the first getEngine call, and every later call shares this one instance; the
        // second argument routes binding loss to onServiceDisconnected.
        ProxyController(intentFor(RemoteService::class), ::onServiceDisconnected, {})
    }
    private var job: Job? = null
    // 获取代理核心引擎实例
    @JvmStatic
    fun getEngine(): ProxyController = lazyEngine.value

    /** Binds the remote service if it is not bound yet; calls await the binding. */
    fun ensureBinding() = getEngine().start()

    /** The engine's owner: passes a lost binding on to [engineRef], read at that time. */
    private fun onServiceDisconnected(message: String) {
        engineRef?.invoke(message)
    }

    // 停止核心
    @JvmStatic
     fun stop() {
        getEngine().stop()
    }

    // 启动核心服务
    suspend fun tryStart(name: String, data: String): StopResult {
        val engine = getEngine()
        return runCatching {
            // A 5000 ms timeout, any exception or a null result all map to StopResult.Failed; the
            // cause is not kept. A cancelled caller is not answered: its cancellation goes on.
            withTimeout(5000) {
                // start resolves to a MultiTask result cast to StopResult; a result of another
                // type raises ClassCastException, which also ends as Failed.
                engine.start(name, data)
            }
        }.onFailure { currentCoroutineContext().ensureActive() }.getOrNull() ?: StopResult.Failed
    }

    // 停止核心服务
    suspend fun tryStop(name: String): StopResult {
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                // The remote's commit index picks a StopResult entry; a negative index or one past
                // the last entry gives null, which becomes Failed here.
                engine.stop(name)
            }
        }.onFailure { currentCoroutineContext().ensureActive() }.getOrNull() ?: StopResult.Failed
    }

    // 测量延迟，失败时返回异常类型与信息
    suspend fun measureDelay(): DelayResult {
        val engine = getEngine()
        val result = runCatching {
            withTimeout(5000) {
                engine.delayMeasure()
            }
        }.onFailure { currentCoroutineContext().ensureActive() }
        // Unlike the other calls, the failure text is kept: a timeout, for example, yields
        // "TimeoutCancellationException: Timed out waiting for 5000 ms". A cancelled caller never
        // gets this far, because ensureActive rethrows.
        val error = result.exceptionOrNull()
        return if (error == null) {
            DelaySuccess(result.getOrThrow())
        } else {
            DelayFailure("${error.javaClass.simpleName}: ${error.message}")
        }
    }

    // 启动VPN服务
    suspend fun startVpn(name: String, options: VpnOptions, binder: Binder?, listener: VpnListener?): StopResult {
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                engine.startVpn(name, options, binder, listener)
            }
        }.onFailure { currentCoroutineContext().ensureActive() }.getOrNull() ?: StopResult.Failed
    }

    // 采集事件数据
    @JvmName("collectEvents")
    suspend fun collectEvents(eventName: String, sink: (String) -> Unit): Result<Any> {
        // Each call gets a fresh list, which goes to the callback stub together with sink; the
        // Result carries what sendEvents returns or the error it throws.
        val list = ArrayList<Any?>()
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                sendEvents(engine, eventName, list, sink)
            }
        }.onFailure { currentCoroutineContext().ensureActive() }
    }

    // 应用核心配置
    @JvmName("applyConfig")
    suspend fun applyConfig(config: Any?): Result<Any?> {
        // Each call gets its own empty map, which is handed to MultiTask along with the config.
        val map = HashMap<Any?, Any?>()
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                engine.applyConfig(config, map)
            }
        }.onFailure { currentCoroutineContext().ensureActive() }
    }

    // 更新通知内容
    @JvmName("updateNotification")
    suspend fun updateNotification(params: NotificationParams): Result<Any?> {
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                engine.updateNotification(params)
            }
        }.onFailure { currentCoroutineContext().ensureActive() }
    }

    // 获取流量统计信息，失败时为 0
    suspend fun getTrafficBytes(): Long {
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                // A failure reads as 0, which cannot be told apart from a real zero count.
                engine.trafficBytes()
            }
        }.onFailure { currentCoroutineContext().ensureActive() }.getOrNull() ?: 0L
    }

    /** The bound remote, as EngineTask awaits it; its reason when the binding failed. */
    private suspend fun ProxyController.remote(): VpnEngine {
        // Suspends until the state holds a non-null pair; a pair without a binder throws with its
        // error text.
        val (binder, error) = state.filterNotNull().first()
        return VpnEngine.asInterface(binder ?: throw Exception(error))
    }

    // The engine's calls on the bound remote.
    private suspend fun ProxyController.start(name: String, data: String) = MultiTask(1, name, data, this)() as StopResult
    /**
     * Both the wait for the binder and the commit call run on Dispatchers.Default.
     */
    private suspend fun ProxyController.stop(name: String) =
        StopResult.entries.getOrNull(withContext(Dispatchers.Default) { remote().commit(name) })
    private suspend fun ProxyController.delayMeasure() = EngineTask(1, this)() as Long
    @Suppress("UNCHECKED_CAST")
    private suspend fun ProxyController.startVpn(name: String, options: VpnOptions, binder: Binder?, listener: VpnListener?) =
        withContext(Dispatchers.Default, StartVpnLambda(remote(), null, name, options, binder, listener) as suspend CoroutineScope.() -> StopResult)
    private suspend fun ProxyController.applyConfig(config: Any?, map: HashMap<Any?, Any?>) = MultiTask(2, config, map, this)()
    private suspend fun ProxyController.updateNotification(params: NotificationParams) =
        withContext(Dispatchers.Default) { remote().updateNotificationParams(params) }
    /**
     * A non-Long result throws ClassCastException, which getTrafficBytes turns into 0.
     */
    private suspend fun ProxyController.trafficBytes() = EngineTask(0, this)() as Long
}
