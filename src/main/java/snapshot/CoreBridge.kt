package snapshot

import android.os.Binder
import app.service.EventSink
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeout
import service.ProxyController

object CoreBridge {

    // 使用懒加载确保单例引擎的初始化
    private val lazyEngine = lazy {
        ProxyController(InlineContainer())
    }
    private var job: Job? = null
    // 获取代理核心引擎实例
    fun getEngine(): ProxyController = lazyEngine.value

    // 停止核心
     fun stop() {
        // Calls the engine's stop directly, with no timeout and no error capture.
        getEngine().stop()
    }

    // 启动核心服务
    suspend fun tryStart(name: String, data: String): StopResult {
        val engine = getEngine()
        return runCatching {
            // A 5000 ms timeout, any exception or a null result all map to StopResult.Failed; the
            // cause is not kept.
            withTimeout(5000) {
                engine.start(name, data)
            }
        }.getOrNull() ?: StopResult.Failed
    }

    // 停止核心服务
    suspend fun tryStop(name: String): StopResult {
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                engine.stop(name)
            }
        }.getOrNull() ?: StopResult.Failed
    }

    // 测量延迟，失败时返回异常类型与信息
    suspend fun measureDelay(): DelayResult {
        val engine = getEngine()
        val result = runCatching {
            withTimeout(5000) {
                engine.delayMeasure()
            }
        }
        val error = result.exceptionOrNull()
        return if (error == null) {
            DelaySuccess(result.getOrThrow())
        } else {
            // For a timeout this reads like "TimeoutCancellationException: Timed out waiting for
            // 5000 ms".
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
        }.getOrNull() ?: StopResult.Failed
    }

    // 采集事件数据
    suspend fun collectEvents(eventName: String, sink: EventSink): Result<Any> {
        val list = ArrayList<Any?>()
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                // A missing service or a null sink result throws inside sendEvents and ends up as
                // a failed Result here.
                sendEvents(engine, eventName, list, sink)
            }
        }
    }

    // 应用核心配置
    suspend fun applyConfig(config: Any?): Result<Any?> {
        val map = HashMap<Any?, Any?>()
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                engine.applyConfig(config, map)
            }
        }
    }

    // 更新通知内容
    suspend fun updateNotification(params: NotificationParams): Result<Any?> {
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                engine.updateNotification(params)
            }
        }
    }

    // 获取流量统计信息，失败时为 0
    suspend fun getTrafficBytes(): Long {
        val engine = getEngine()
        return runCatching {
            withTimeout(5000) {
                // Timeout and failure also give 0, so callers cannot tell them from zero traffic.
                engine.trafficBytes()
            }
        }.getOrNull() ?: 0L
    }
}
