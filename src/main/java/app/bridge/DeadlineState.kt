/*
 * Suspending task that routes by kind: 0 goes to syncThenReportRunTime, any other value to
 * launchThenReport, and each receives the result it must answer.
 */
package app.bridge

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/** The service channel's run-time calls: kind 0 answers `getRunTime`, kind 1 `start`. */
class DeadlineState(val result: MethodChannel.Result, val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        if (kind == 0) syncThenReportRunTime(result) else launchThenReport(result)
}
