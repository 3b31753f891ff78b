/*
 * Coordinates one prepare/commit/abort leg against a bound remote service, tracking it with a
 * state machine. The suspend workers prepareLeg, commitLeg and abortLeg do the service I/O under
 * ParamsHolder.mutex and report each result as a LegEvent through dispatch. dispatch runs reduce
 * under LOCK. reduce maps the current LegState and the event to a Transition, runs the in-lock
 * effects, stores the new state and leg, and returns a ReduceResult. That result's runEffects is
 * called after the lock is released. At most one leg is tracked at a time, and events naming
 * another leg id are ignored or acked Stale.
 */
package app.service

import com.mivario.clash.service.CommonService
import com.mivario.clash.service.VpnService
import com.mivario.clash.service.models.VpnOptions
import service.AppHolder
import service.AppHolder.instance as DebugLogger
import common.ServiceBinding
import app.service.LegEvent
import protocol.abortTransition
import runtime.ReduceResult
import util.intentFor
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

object LegCoordinator {
    /**
     * Monitor for state and leg; exposed as lock so other code in the module can synchronize on
     * the same object that reduce's callers use.
     */
    private val LOCK = Object()
    internal val lock: Any get() = LOCK

    // Guarded by LOCK.
    private var state: LegState? = null
    /**
     * The Leg matching state; it is cleared whenever state becomes null, so it never outlives its
     * state.
     */
    private var leg: Leg? = null

    suspend fun abortLeg(leg: Leg, detail: String) {
        val legId = leg.legId
        DebugLogger.debugLog("[g0a] $legId abort leg start ($detail)")
        val (proven, outcome) =
            try {
                // Cancels and waits for the prepare coroutine first, so a late prepare reply
                // cannot be dispatched once the abort is under way; a lazy job that never started
                // is simply cancelled.
                leg.prepareJob?.cancelAndJoin()
                val binding = leg.binding
                // No binding means prepareLeg never reached the service, so there is nothing to
                // undo and the abort counts as proven.
                if (binding == null) {
                    true to "$detail; nothing-prepared"
                } else {
                    ParamsHolder.mutex.withLock {
                        requestAbort(legId, detail, binding)
                    }
                }
            } catch (e: Throwable) {
                // Any throwable leaves the abort unproven; reduce answers an unproven AbortOutcome
                // in SettlingAbort with RetryAbort.
                false to "$detail; abort leg threw ${e::class.java.simpleName}: ${e.message}"
            }
        DebugLogger.debugLog("[g0a] $legId abort leg returned: proven=$proven ($outcome)")
        dispatch(AbortOutcome(legId, proven), outcome)
    }

    suspend fun commitLeg(leg: Leg) {
        val legId = leg.legId
        DebugLogger.debugLog("[g0a] $legId commit leg start")
        val reply =
            ParamsHolder.mutex.withLock {
                val binding = leg.binding
                val remote = if (binding == null) null else awaitRemote(legId, "commit", binding)
                if (remote == null) {
                    ReplyFailed("commit-dispatch-failed")
                } else {
                    try {
                        remote.commit()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        ReplyFailed("${e::class.java.simpleName}: ${e.message}")
                    }
                }
            }
        DebugLogger.debugLog("[g0a] $legId commit leg returned: $reply")
        // Only ReplyOk counts; failed or indeterminate replies both give CommitOutcome(ok=false),
        // which reduce turns into an abort.
        val committed = reply is ReplyOk
        dispatch(
            CommitOutcome(legId, committed),
            if (committed) "committed" else "commit-failed: $reply",
        )
    }

    suspend fun prepareLeg(leg: Leg) {
        val legId = leg.legId
        DebugLogger.debugLog("[g0a] $legId prepare leg start")
        // Only binding selection and storing it on the leg are under the mutex; the wait for the
        // remote and the prepare call run outside it.
        ParamsHolder.mutex.withLock {
            ensureBinding(leg.options)
            leg.binding = ParamsHolder.binding
        }
        val binding = leg.binding
        val remote = if (binding == null) null else awaitRemote(legId, "prepare", binding)
        val reply =
            if (remote == null) {
                ReplyFailed("service-not-bound")
            } else {
                try {
                    remote.prepare(leg.options)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // An exception maps to Indeterminate, so the PrepareReply carries
                    // LegResult.Indeterminate rather than Error.
                    ReplyIndeterminate("${e::class.java.simpleName}: ${e.message}")
                }
            }
        DebugLogger.debugLog("[g0a] $legId prepare leg returned: $reply")
        when (reply) {
            is ReplyOk -> dispatch(PrepareSucceeded(legId), "ready")
            is ReplyFailed -> dispatch(
                PrepareFailed(legId, LegResult.Error),
                "prepare-failed: ${reply.message}",
            )
            is ReplyIndeterminate -> dispatch(
                PrepareFailed(legId, LegResult.Indeterminate),
                "prepare-indeterminate: ${reply.message}",
            )
        }
    }

    fun dispatch(event: LegEvent, detail: String) {
        val outcome =
            synchronized(LOCK) {
                reduce(event, null, detail)
            }
        // runEffects is called only after the synchronized block has released LOCK.
        outcome.runEffects()
    }

    /**
     * Must run while holding LOCK, since it reads and writes state and leg; created is the leg to
     * track when the event opens a new one.
     */
    fun reduce(
        event: LegEvent,
        created: Leg?,
        detail: String,
    ): ReduceResult {
        val input = state
        val transition =
            if (event is DispatchReady) {
                if (input != null) {
                    Transition(input, Ack.Busy)
                } else if (!event.valid) {
                    Transition(null, Ack.Failed)
                } else {
                    Transition(
                        state =
                            LegState(
                                legId = event.legId,
                                phase = LegPhase.Preparing,
                                abortRequested = false,
                                runtimeReachable = true,
                            ),
                        ack = Ack.Accepted,
                        effects = listOf(StartPrepare, LegOpened),
                    )
                }
            } else if (input == null || input.legId != event.legId) {
                // Requests for a missing or different leg get Stale so the caller learns they were
                // not applied; other events for an old leg are dropped with no ack.
                val ack =
                    if (event is CommitRequest || event is AbortRequest) {
                        Ack.Stale
                    } else {
                        null
                    }
                Transition(input, ack)
            } else {
                val s = input
                val phase = s.phase
                when (event) {
                    is DispatchReady -> error("handled above")
                    is PrepareSucceeded -> {
                        // A late success after the leg left Preparing, such as after an abort,
                        // changes nothing.
                        if (phase == LegPhase.Preparing) {
                            Transition(
                                s.copy(phase = LegPhase.Ready),
                                ack = null,
                                effects = listOf(PrepareReply(LegResult.Success)),
                            )
                        } else {
                            Transition(s)
                        }
                    }
                    is PrepareFailed -> {
                        if (phase == LegPhase.Preparing) {
                            abortTransition(s, effects = listOf(PrepareReply(event.result)))
                        } else {
                            Transition(s)
                        }
                    }
                    is CommitRequest -> when (phase) {
                        // Example: with L1 Ready, CommitRequest moves to SettlingCommit with
                        // Accepted and CommitAccepted; a second CommitRequest then falls to else
                        // and gets AlreadyTerminal.
                        LegPhase.Preparing -> Transition(s, Ack.NotReady)
                        LegPhase.Ready -> Transition(
                            s.copy(phase = LegPhase.SettlingCommit),
                            Ack.Accepted,
                            listOf(CommitAccepted),
                        )
                        else -> Transition(s, Ack.AlreadyTerminal)
                    }
                    is AbortRequest -> when (phase) {
                        LegPhase.Preparing, LegPhase.Ready, LegPhase.Committed -> abortTransition(
                            s,
                            Ack.Accepted,
                        )
                        // The remote commit is already running, so the abort only sets the
                        // abortRequested latch; the later CommitOutcome reads it and aborts
                        // instead of committing.
                        LegPhase.SettlingCommit -> Transition(
                            s.copy(abortRequested = true),
                            Ack.Accepted,
                        )
                        LegPhase.SettlingAbort -> Transition(s, Ack.AlreadyTerminal)
                    }
                    is ICommitRequest -> when (phase) {
                        LegPhase.Preparing -> abortTransition(s)
                        // Ready only launches the commit worker here; the phase stays Ready.
                        LegPhase.Ready -> Transition(s, effects = listOf(StartCommit))
                        else -> Transition(s)
                    }
                    is ReadyTimeout -> {
                        if (phase == LegPhase.Ready) {
                            abortTransition(s)
                        } else {
                            Transition(s)
                        }
                    }
                    is UnlinkEvent -> {
                        // Once the runtime is marked unreachable, further unlink events are
                        // ignored.
                        if (!s.runtimeReachable) {
                            Transition(s)
                        } else {
                            when (phase) {
                                LegPhase.Preparing,
                                LegPhase.Ready,
                                -> abortTransition(s)
                                // A committed leg losing its service is not aborted: the state is
                                // cleared and only the death link is removed.
                                LegPhase.Committed -> Transition(
                                    state = null,
                                    effects = listOf(UnlinkDeath),
                                )
                                LegPhase.SettlingCommit -> Transition(
                                    s.copy(abortRequested = true),
                                )
                                LegPhase.SettlingAbort -> Transition(s)
                            }
                        }
                    }
                    is CommitOutcome -> {
                        if (phase != LegPhase.SettlingCommit) {
                            Transition(s)
                        } else if (event.ok && !s.abortRequested) {
                            Transition(
                                s.copy(phase = LegPhase.Committed),
                                effects = listOf(MarkCommitTime, Settled(true, LegResult.Success)),
                            )
                        } else {
                            // Failed commit, or an abort was requested meanwhile: abort instead.
                            abortTransition(s)
                        }
                    }
                    is AbortOutcome -> {
                        if (phase != LegPhase.SettlingAbort) {
                            Transition(s)
                        } else if (!event.proven) {
                            // An unproven abort stays in SettlingAbort and asks for another
                            // attempt, so the leg is released only once an abort is proven.
                            Transition(s, effects = listOf(RetryAbort))
                        } else {
                            val record = Settled(false, LegResult.Success)
                            Transition(
                                null,
                                ack = null,
                                effects = listOf(UnlinkDeath, ReleaseBinding, record),
                            )
                        }
                    }
                }
            }
        // A new state with no previous one means this event created the leg.
        val effectLeg =
            if (input == null && transition.state != null) {
                // dispatch passes null here, so an accepted DispatchReady must come through a
                // caller that supplies the leg, or this check throws.
                val newLeg = checkNotNull(created)
                // Created LAZY and not started: the StartPrepare effect starts it by joining it,
                // and abortLeg can cancel it before it ever runs.
                newLeg.prepareJob =
                    DebugLogger.launch(start = CoroutineStart.LAZY) {
                        prepareLeg(newLeg)
                    }
                newLeg
            } else {
                leg
            }
        // Only effects flagged inLock run here under LOCK; the rest stay in the returned
        // transition, and an in-lock effect not handled below throws.
        for (effect in transition.effects.filter { it.inLock }) {
            val target = checkNotNull(effectLeg)
            when (effect) {
                StartPrepare -> DebugLogger.launch {
                    target.prepareJob?.join()
                }
                StartCommit -> DebugLogger.launch {
                    commitLeg(target)
                }
                MarkCommitTime -> ParamsHolder.commitTime = System.currentTimeMillis()
                ClearCommitTime -> ParamsHolder.commitTime = 0L
                UnlinkDeath ->
                    try {
                        // Unlink failures are logged and ignored so the state update below still
                        // happens.
                        target.binder.unlinkToDeath(target.deathRecipient, 0)
                    } catch (e: Exception) {
                        DebugLogger.debugLog("[g0a] ${target.legId} unlinkToDeath ignored: ${e.message}")
                    }
                else -> error("I/O effect $effect classified in-lock")
            }
        }
        // State changes only after the in-lock effects, so an exception above leaves the previous
        // state and leg in place.
        state = transition.state
        leg = if (state != null) effectLeg else null
        DebugLogger.debugLog(
            "[g0a] ${event.legId} ${event::class.java.simpleName}: " +
                "${input?.let { describeState(it) } ?: "none"} -> " +
                "${transition.state?.let { describeState(it) } ?: "none"} " +
                "ack=${transition.ack} effects=${transition.effects} ($detail)",
        )
        return ReduceResult(transition, effectLeg, detail)
    }

    /**
     * Example: leg L1 in SettlingCommit with the latch set and runtime unreachable gives
     * L1:SettlingCommit+latch+unlinked.
     */
    fun describeState(state: LegState): String =
        "${state.legId}:${state.phase}" +
            (if (state.abortRequested) "+latch" else "") +
            (if (!state.runtimeReachable) "+unlinked" else "")

    /**
     * Returns null both on a 5000 ms timeout and when await yields no remote, logging the reason
     * from the second element; the leg parameter only labels the log.
     */
    suspend fun awaitRemote(legId: String, leg: String, binding: ServiceBinding): ServiceRemote? {
        val result = withTimeoutOrNull(5000L) { binding.await() }
        if (result == null) {
            DebugLogger.debugLog("[g0a] $legId $leg leg: not bound within 5000ms")
        } else if (result.first == null) {
            DebugLogger.debugLog("[g0a] $legId $leg leg: service unavailable: ${result.second}")
        }
        return result?.first
    }

    /**
     * Uses VpnService when options.enable is true, CommonService otherwise; it rebinds only when
     * that intent changes, unbinding the old binding first. Callers hold ParamsHolder.mutex.
     */
    fun ensureBinding(options: VpnOptions) {
        val intent =
            when (options.enable) {
                true -> intentFor(VpnService::class)
                false -> intentFor(CommonService::class)
            }
        if (ParamsHolder.boundIntent != intent) {
            ParamsHolder.binding?.unbind()
            ParamsHolder.binding =
                ServiceBinding(intent, ::onAttemptServiceDisconnected) { ServiceRemote(it) }
            ParamsHolder.boundIntent = intent
            ParamsHolder.binding?.bind()
        }
    }

    /**
     * Only ReplyOk proves the abort; an unavailable remote or a failed or indeterminate reply
     * returns false with the reason appended to detail.
     */
    suspend fun requestAbort(legId: String, detail: String, binding: ServiceBinding): Pair<Boolean, String> {
        val remote =
            awaitRemote(legId, "abort", binding)
                ?: return false to "$detail; abort-dispatch-failed"
        return when (val reply = remote.abort(detail)) {
            is ReplyOk -> true to detail
            is ReplyFailed -> false to "$detail; abort-failed: ${reply.message}"
            is ReplyIndeterminate -> false to "$detail; abort-indeterminate: ${reply.message}"
        }
    }

    /**
     * Disconnect callback given to ServiceBinding; it only logs and changes no state.
     */
    private fun onAttemptServiceDisconnected(message: String) {
        DebugLogger.debugLog("[g0a] attempt service disconnected: $message")
    }
}

/**
 * Forwards to AppHolder.logDebug, ignoring the receiver.
 */
private fun AppHolder.debugLog(text: String) = AppHolder.logDebug(text)
