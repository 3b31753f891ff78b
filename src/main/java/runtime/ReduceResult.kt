/*
 * Holds the outcome of a reduce: the new transition, the leg it applies to and a detail text.
 * runEffects turns each effect into one or more coroutines launched on AppHolder.instance. Effects
 * are launched in list order, but each launched coroutine runs independently, so their work may
 * interleave.
 */
package runtime

import app.bridge.PackageScanLambda
import app.service.CacheExpiryJob
import app.service.CommitAccepted
import app.service.Leg
import app.service.LegCoordinator
import app.service.LegOpened
import app.service.ParamsHolder
import app.service.PrepareReply
import app.service.ReleaseBinding
import app.service.RetryAbort
import app.service.Settled
import app.service.StartAbort
import app.service.Transition
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import service.AppHolder

/** A reduce's outcome; runEffects runs its I/O effects once the coordinator's lock is released. */
class ReduceResult(val transition: Transition, val leg: Leg?, val detail: String) {
    fun runEffects() {
        // Without a leg, no effect runs at all.
        val leg = leg ?: return
        for (effect in transition.effects) {
            when (effect) {
                LegOpened -> {
                    // Opening a leg starts CacheExpiryJob kinds 1 and 2 as two separate
                    // coroutines.
                    AppHolder.instance.launch { CacheExpiryJob(1, leg).run() }
                    AppHolder.instance.launch { CacheExpiryJob(2, leg).run() }
                }
                StartAbort -> AppHolder.instance.launch { LegCoordinator.abortLeg(leg, detail) }
                // An unproven abort is sent again, a second later and with its first detail, until it is proven.
                RetryAbort -> AppHolder.instance.launch {
                    delay(1000L)
                    // substringBefore keeps the text before the first "; ", or the whole detail if
                    // there is none. For example, "timeout; retry 2" becomes "timeout".
                    LegCoordinator.abortLeg(leg, detail.substringBefore("; "))
                }
                CommitAccepted -> AppHolder.instance.launch { CacheExpiryJob(0, leg).run() }
                ReleaseBinding -> AppHolder.instance.launch {
                    // ParamsHolder.mutex guards binding and boundIntent, and the two are cleared
                    // together.
                    ParamsHolder.mutex.withLock {
                        // This is an identity check: only the binding this leg holds is released,
                        // and a binding that replaced it is left bound.
                        if (ParamsHolder.binding === leg.binding) {
                            ParamsHolder.binding?.unbind()
                            ParamsHolder.binding = null
                            ParamsHolder.boundIntent = null
                        }
                    }
                }
                // Replies to a main process that is gone are dropped.
                is PrepareReply -> post(PackageScanLambda(leg, effect, detail, 1), leg)
                is Settled -> post(PackageScanLambda(leg, effect, detail, 2), leg)
                else -> {}
            }
        }
    }

    private fun post(reply: PackageScanLambda, leg: Leg) {
        // runCatching catches any failure of the reply call, such as a dead sink, and only logs it
        // with the leg id.
        runCatching { reply.invoke(leg.sink) }.onFailure { AppHolder.logDebug("[g0a] ${leg.legId} reply lost: $it") }
    }
}
