package snapshot

import kotlinx.coroutines.CoroutineScope

class `ReclaimMaintenance`(val caseId: Int) : suspend CoroutineScope.() -> Any? {
    /**
     * Every case except 4 discards the call result and returns Unit. Any caseId above 4, or
     * negative, runs abortPending.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (caseId) {
        0 -> { ServiceController.startService(); Unit }
        1 -> { ServiceController.stopAndNotify(); Unit }
        2 -> { CoreBridge.applyConfig(null); Unit }
        3 -> { ServiceController.stopService(); Unit }
        // 与 case 3 不同，这里返回 stopService 的结果
        4 -> ServiceController.stopService()
        else -> { ServiceController.abortPending("init"); Unit }
    }
}
