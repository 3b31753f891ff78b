/*
 * A suspend function object that passes its stored name, count and value to
 * ServiceController.reportPrepareTerminal and ignores its scope.
 */
package snapshot

import kotlinx.coroutines.CoroutineScope

class StartAction(
    private val name: String,
    private val count: Int,
    private val value: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ServiceController.reportPrepareTerminal(name, count, value)
    }
}
