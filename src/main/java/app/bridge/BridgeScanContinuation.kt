/*
 * Two wrappers run a suspending block for a method-channel call and reply once. scanPackage
 * reports a failure as a channel error. scanBridge runs its block on the IO dispatcher and turns
 * failures into a "transient" status map.
 */
package app.bridge

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import service.AppHolder
import java.util.concurrent.CancellationException

suspend fun scanPackage(packageName: String, block: suspend () -> Any, result: MethodResult) {
    val value = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Log.w("[FlClash]", "[pkg-scan] $packageName failed: $e", e)
        result.error("PACKAGE_SCAN_FAILED", "$packageName failed: $e", null)
        return
    }
    result.success(value)
}

suspend fun scanBridge(packageName: String, block: suspend () -> Map<String, Any?>, result: MethodResult) {
    val response = try {
        val value = withContext(Dispatchers.IO) { block() }
        value
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        AppHolder.logDebug("[w8-bridge] $packageName failed: $e")
        mapOf("status" to "transient", "reason" to e.toString())
    }
    // The reply is sent on the Main dispatcher, because Flutter expects Result methods to be
    // called on the platform thread.
    withContext(Dispatchers.Main) { result.success(response) }
}
