/*
 * Suspending helpers reply to a Flutter method call with a controller value, and only after the
 * controller operation they wait on has returned.
 */
package app.bridge

import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import snapshot.ServiceController

/** 先 syncFirstStart()，完成后再 reply getRunTime() */
suspend fun syncThenReportRunTime(result: MethodResult) {
    ServiceController.instance.syncFirstStart()
    result.success(ServiceController.instance.getRunTime())
}

/** launchService() 完成后再 reply 其结果 */
suspend fun launchThenReport(result: MethodResult) {
    result.success(ServiceController.instance.launchService())
}
