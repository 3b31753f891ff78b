package snapshot

import kotlinx.coroutines.CoroutineScope

class `ReclaimMaintenance`(val caseId: Int) : suspend (CoroutineScope) -> Unit {
    /**
     * Every case discards the call result, as a launched block does. Any caseId above 4, or
     * negative, runs abortPending.
     */
    override suspend fun invoke(scope: CoroutineScope) = when (caseId) {
        0 -> { ServiceController.startService(); Unit }
        1 -> { ServiceController.handleStopServiceAction(); Unit }
        2 -> { CoreBridge.applyConfig(null); Unit }
        3 -> { ServiceController.stop(); Unit }
        4 -> { ServiceController.stop(); Unit }
        else -> { ServiceController.abortPending("init"); Unit }
    }
}
