/*
 * Coordinates starting and stopping a remote service through RemoteService while keeping a local
 * projection of it (serviceState, lastRunTime) and the start-attempt bookkeeping behind one Mutex.
 * A start goes from launchService to planStart, which either answers at once, joins the running
 * attempt, or mints an attempt whose lazy job runs runStartAttempt: notification permission, VPN
 * consent, then dispatchPrepare. The remote reports back through reportPrepareTerminal, which
 * sends the commit leg via dispatchCommit, and through settleAttempt. Every abandon goes through
 * markAbandoned, which either releases an undispatched attempt locally or parks a dispatched one
 * in pendingHolder so that sendAbort carries the abort to the remote. Stops follow the same
 * plan-under-lock, act-outside pattern through planStop, and the snapshot methods run
 * SnapshotJournal calls under the same Mutex and map their results to outcomes.
 */
package snapshot

import android.net.VpnService
import android.os.Binder
import attempts.PendingAbort
import com.mivario.clash.models.SharedState
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import service.AppHolder
import service.AppHolder.instance as GlobalState
import extensions.invokeMethodOnMainThread
import extensions.showToast
import io.flutter.embedding.engine.FlutterEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.bridge.ClashServicePlugin as ServicePlugin
import app.bridge.NotificationPlugin as PermissionPlugin
import app.service.AckState as Admission
import app.service.Outcome as ResultCode
import snapshot.Answer as StartReturn
import snapshot.Attempt as StartAttempt
import snapshot.AttemptAckStub as AttemptAckBinder
import snapshot.AttemptStatus as AttemptPhase
import snapshot.AwaitRelease as AttemptStop
import snapshot.CandidateAbsent as FinishNoop
import snapshot.CandidateProof as SnapshotRecord
import snapshot.ClosedResult as VerifyTimeout
import snapshot.CompletionCallback as PermissionWaiter
import snapshot.ConsumeState as JournalStage
import snapshot.CoreBridge as RemoteService
import snapshot.IoFailure as FinishIoFailure
import snapshot.Join as AwaitAttempt
import snapshot.JoinLegacy as JoinStop
import snapshot.LaunchAction as ServiceActionResult
import snapshot.LegacyTeardown as LegacyStop
import snapshot.Mint as NewAttempt
import snapshot.OkValue as RunTimeKnown
import snapshot.PointerMismatch as PublishStalePointer
import snapshot.ProofOk as Verified
import snapshot.RecoveredOutcome as SettleCommitted
import snapshot.Rejected as SnapshotFailed
import snapshot.SendState as AbortState
import snapshot.SnapshotStore as SnapshotJournal
import snapshot.SnapshotValue as FinishOutcome
import snapshot.Stage as RunState
import snapshot.StartResult as StartPlan
import snapshot.TeardownState as StopPlan
import snapshot.UnavailableSignal as RunTimeUnavailable
import snapshot.Unspecified as PublishTimeout
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Receives each start diagnostic: the event name and its detail map. */
typealias DiagnosticSink = (String, Map<String, Any?>) -> Unit

/** Single authority for the service state and the start-attempt lifecycle. */
object ServiceController {
    /** The object itself, as callers that take it for an instance reach it. */
    @JvmField
    val instance = this
    /**
     * Guards currentAttempt, pendingHolder, stopSlot, firstSyncDone, lastRunTime and the
     * serviceState transitions, and also serializes the SnapshotJournal calls. A kotlinx Mutex is
     * not reentrant, so code that already holds it, such as planStart, planStop, markAbandoned or
     * the withLock bodies, must never call a method that locks it again. That is why remote calls
     * and aborts are launched or run only after the lock is released.
     */
    val mutex = Mutex()
    /**
     * Run time last reported by the remote; 0 means not running. getRunTime exposes it only while
     * serviceState is START.
     */
    var lastRunTime = 0L
    @JvmField
    var sharedState = SharedState()
    /**
     * Local projection of the remote: STOP, PENDING while a start or stop is in flight, START once
     * a run time is known.
     */
    val serviceState = MutableStateFlow(RunState.STOP)

    // Per-placement serial stamped into every start diagnostic.
    var serialCounter = 0L
    /**
     * Gate of an in-flight legacy stop. While it is non-null, planStart refuses to mint and
     * planStop joins it. runLegacyStop clears it only if it is still the same deferred.
     */
    var stopSlot: CompletableDeferred<Unit>? = null
    @JvmField
    var pluginHost: FlutterEngine? = null
    @JvmField
    var diagnosticSink: DiagnosticSink? = null
    /**
     * Generated once per process on first use. With attemptCounter it forms attempt ids such as
     * "<uuid>-1", then "<uuid>-2".
     */
    val idPrefix by lazy { UUID.randomUUID().toString() }
    val attemptCounter = AtomicLong(0L)

    /**
     * The attempt whose lifecycle drives serviceState. It is only ever cleared by releaseAttempt
     * or onRemoteLost; it is volatile, but writes happen under mutex.
     */
    @Volatile
    @JvmField
    var currentAttempt: StartAttempt? = null
    /**
     * Holds a dispatched attempt that was abandoned and still needs an abort acknowledged by the
     * remote. Its state records whether the abort is sent, waiting, failed or needed again.
     */
    var pendingHolder: PendingAbort? = null
    /**
     * Whether the remote's run time has been read since binding. onRemoteLost resets it so the
     * next start, stop or sync reads it again.
     */
    var firstSyncDone = false
    val ackBinder = Binder()
    /**
     * Passed with ackBinder to RemoteService.startVpn. attachInterface registers this stub under
     * the given descriptor, so a local queryLocalInterface for that descriptor returns it.
     */
    val ackInterface = AttemptAckBinder().apply {
        attachInterface(this, "com.mivario.clash.service.IAttemptAckInterface")
    }

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
        AtomicBoolean(false)
    }

    /** Returns the pending-abort attempt once its prepare call has returned, marking the abort as sent. */
    fun pendingAttempt(): StartAttempt? {
        // Returns the attempt only after its prepare call has returned. Until then the abort stays
        // parked, and dispatchPrepare calls this again once prepareReturned is set. The state is
        // not checked, so each non-null return is a fresh send that the caller must launch.
        val holder = pendingHolder
        if (holder != null) {
            val attempt = holder.attempt
            if (attempt.prepareReturned) {
                holder.state = AbortState.Sent
                return attempt
            }
        }
        return null
    }

    /** Must be called with [mutex] held. Returns the attempt an abort should be sent for, if any. */
    fun markAbandoned(attempt: StartAttempt, reason: String, onlyIfPending: Boolean): StartAttempt? {
        // Effective only while the attempt is still current and not already Stopping. With
        // onlyIfPending it must also be Pending with no non-zero committed epoch, so a Committed
        // attempt hit by the 45 s cap is left alone, while a user stop (onlyIfPending false)
        // abandons it.
        var effective = false
        if (currentAttempt === attempt) {
            val phase = attempt.phase
            if (phase != AttemptPhase.Stopping) {
                if (onlyIfPending) {
                    if (phase == AttemptPhase.Pending) {
                        // Read under the attempt's own monitor; a null epoch is treated like 0.
                        val settled = synchronized(attempt) { attempt.committedEpoch ?: 0L }
                        if (settled == 0L) {
                            effective = true
                        }
                    }
                } else {
                    effective = true
                }
            }
        }
        // Emitted before the early return so that ignored abandon requests also show up in the
        // diagnostics.
        emitStartDiag(
            "start:abandon",
            mapOf("reason" to reason, "effective" to effective, "dispatched" to attempt.dispatched),
            attempt.serial,
        )
        if (!effective) {
            return null
        }
        // The attempt is settled with 0 before either branch below.
        attempt.tryCommit(0L)
        // An undispatched attempt never reached the remote, so cancelling its job and releasing it
        // locally is enough and no abort is needed.
        if (!attempt.dispatched) {
            attempt.job?.cancel()
            releaseAttempt(attempt, "abandoned-before-dispatch")
            return null
        }
        // The remote may already be starting, so the attempt stays current as Stopping, the
        // projection shows PENDING, and the abort is parked. It is sent now only if prepare has
        // already returned.
        attempt.phase = AttemptPhase.Stopping
        serviceState.value = RunState.PENDING
        pendingHolder = PendingAbort(attempt)
        return pendingAttempt()
    }

    /**
     * Prepare leg reported by the remote. Ids that are not the current attempt's are only logged.
     * A failure code abandons a still-Pending attempt; success on a Pending attempt leads to the
     * commit leg.
     */
    @JvmStatic suspend fun reportPrepareTerminal(attemptId: String, code: Int, reason: String) {
        val target = mutex.withLock {
            var attempt = currentAttempt
            if (attempt == null || attempt.attemptId != attemptId) {
                attempt = null
            }
            emitStartDiag(
                "start:terminal",
                mapOf("attemptId" to attemptId, "leg" to "prepare", "code" to code, "reason" to reason),
                attempt?.serial ?: -1L,
            )
            if (attempt != null && attempt.phase == AttemptPhase.Pending) {
                if (code != ResultCode.Success.ordinal) {
                    // launchAbort only launches a coroutine, so it can run while the lock is held.
                    markAbandoned(attempt, "prepare-failed: $reason", true)?.let {
                        launchAbort(it, "abandon")
                    }
                    null
                } else {
                    attempt
                }
            } else {
                null
            }
        }
        if (target != null) {
            // Called after the lock is released, because dispatchCommit may call abandon, which
            // takes the mutex.
            dispatchCommit(target)
        }
    }

    /**
     * Final leg. It matches either the current attempt or the parked pending-abort attempt. "Not
     * committed" releases the attempt wherever it is. "Committed" only promotes a current Pending
     * attempt with a non-zero run time; for example, runTime 1234 sets phase Committed,
     * lastRunTime 1234 and state START. A committed report for a parked attempt or with runTime 0
     * changes nothing.
     */
    @JvmStatic suspend fun settleAttempt(attemptId: String, committed: Boolean, code: Int, reason: String, runTime: Long) {
        mutex.withLock {
            var current = currentAttempt
            if (current == null || current.attemptId != attemptId) {
                current = null
            }
            val target = current ?: pendingHolder?.attempt?.takeIf { it.attemptId == attemptId }
            emitStartDiag(
                "start:terminal",
                mapOf(
                    "attemptId" to attemptId,
                    "leg" to "settle",
                    "committed" to committed,
                    "code" to code,
                    "reason" to reason,
                ),
                target?.serial ?: -1L,
            )
            if (target != null) {
                if (!committed) {
                    releaseAttempt(target, "settle-not-committed")
                } else if (current != null && current.phase == AttemptPhase.Pending && runTime != 0L) {
                    current.phase = AttemptPhase.Committed
                    current.tryCommit(runTime)
                    lastRunTime = runTime
                    serviceState.value = RunState.START
                }
            }
        }
    }

    /**
     * The remote startVpn call runs without the lock. Afterwards prepareReturned is set under the
     * lock, which releases any abort parked while the call was in flight. A non-Accepted admission
     * abandons the attempt if it is still Pending.
     */
    @JvmStatic
    suspend fun dispatchPrepare(attempt: StartAttempt, options: VpnOptions) {
        emitStartDiag(
            "start:prepare-dispatch",
            mapOf("attemptId" to attempt.attemptId, "enableVpn" to options.enable),
            attempt.serial,
        )
        val admission = RemoteService.startVpn(attempt.attemptId, options, ackBinder, ackInterface)
        emitStartDiag("start:prepare-admission", mapOf("admission" to admission.name), attempt.serial)
        val toAbort = mutex.withLock {
            attempt.prepareReturned = true
            if (pendingHolder?.attempt === attempt) {
                pendingAttempt()
            } else if (admission != Admission.Accepted) {
                markAbandoned(attempt, "prepare-admission-${admission.name}", true)
            } else {
                null
            }
        }
        if (toAbort != null) {
            launchAbort(toAbort, "prepare-returned")
        }
    }

    /**
     * Body of the attempt's lazy job. The order is: notification permission, a recheck that the
     * attempt is still current that also reads vpnOptions under the lock, VPN consent, then a
     * second recheck that sets dispatched atomically. The dispatched flag set there is what
     * markAbandoned and onRemoteLost use to choose between cancel-and-release and sending an
     * abort.
     */
    @JvmStatic
    suspend fun runStartAttempt(attempt: StartAttempt) {
        val serial = attempt.serial
        try {
            if (!awaitNotificationPermission(serial)) {
                emitStartDiag("notif:result", mapOf("shouldStart" to false), serial)
                abandon(attempt, "notification-refused")
                return
            }
            val options = mutex.withLock {
                if (currentAttempt === attempt && attempt.phase == AttemptPhase.Pending) {
                    sharedState.vpnOptions
                } else {
                    null
                }
            }
            if (options == null) {
                abandon(attempt, "not-current-or-no-options")
                return
            }
            val prepared = awaitVpnPrepare(options.enable, serial)
            emitStartDiag("prepare:result", mapOf("prepared" to prepared, "enableVpn" to options.enable), serial)
            if (!prepared) {
                abandon(attempt, "consent-refused")
                return
            }
            val stillCurrent = mutex.withLock {
                val current = currentAttempt === attempt && attempt.phase == AttemptPhase.Pending
                if (current) {
                    attempt.dispatched = true
                }
                current
            }
            if (!stillCurrent) {
                emitStartDiag("start:superseded", emptyMap(), serial)
                return
            }
            // Once dispatched is true, cancelling the job must not interrupt startVpn before
            // prepareReturned is set; otherwise pendingAttempt would never return this attempt and
            // its abort would stay parked.
            withContext(NonCancellable) {
                dispatchPrepare(attempt, options)
            }
        } catch (e: CancellationException) {
            // Cancellation, for example from markAbandoned cancelling the job, propagates instead
            // of being treated as a start failure.
            throw e
        } catch (e: Exception) {
            emitStartDiag("start:exception", mapOf("error" to e.toString()), serial)
            GlobalState.log("start service failed: $e")
            // Other failures abandon the attempt, which has an effect only while it is still
            // Pending and uncommitted.
            abandon(attempt, "exception")
        }
    }

    @JvmStatic
    suspend fun sendAbort(attempt: StartAttempt, trigger: String) {
        // Binding is ensured before the remote tryStart call that carries the abort for this
        // attempt id.
        RemoteService.ensureBinding()
        emitStartDiag(
            "start:abort-send",
            mapOf("attemptId" to attempt.attemptId, "trigger" to trigger),
            attempt.serial,
        )
        val admission = RemoteService.tryStart(attempt.attemptId, trigger)
        mutex.withLock {
            var holder = pendingHolder
            if (holder == null || holder.attempt !== attempt) {
                holder = null
            }
            emitStartDiag(
                "start:abort-admission",
                mapOf("admission" to admission.name, "stillPending" to (holder != null)),
                attempt.serial,
            )
            // Applied only if the attempt is still the parked one. Accepted or AlreadyTerminal
            // waits for the remote's settle; Stale releases it; any other admission marks it
            // Failed, and it stays parked so that the next pendingAttempt caller resends.
            if (holder != null) {
                when (admission) {
                    Admission.Accepted, Admission.AlreadyTerminal -> holder.state = AbortState.Waiting
                    Admission.Stale -> releaseAttempt(attempt, "abort-stale")
                    else -> holder.state = AbortState.Failed
                }
            }
        }
    }

    /** Returns the deferred a caller can await for the stop to finish, or null when nothing is to wait for. */
    suspend fun stop(): CompletableDeferred<Unit>? {
        // The plan is made under the lock and carried out outside it. An AttemptStop hands back
        // the attempt's stopped deferred, which releaseAttempt completes. A LegacyStop runs
        // inline, so the method then returns null once it has finished.
        val plan = mutex.withLock { planStop() }
        when (plan) {
            NoStop -> {}
            is AttemptStop -> {
                plan.abort?.let { launchAbort(it, "user-stop") }
                return plan.released
            }
            is JoinStop -> return plan.inFlight
            is LegacyStop -> runLegacyStop(plan)
        }
        return null
    }

    /**
     * Copies the detail map to add startSerial, using serialCounter when no serial is given.
     * Throwable is caught so that a failing log or sink never breaks the start or stop path that
     * emits it.
     */
    fun emitStartDiag(event: String, detail: Map<String, Any?> = emptyMap(), serial: Long? = null) {
        try {
            val map = HashMap<String, Any?>(detail)
            map["startSerial"] = serial ?: serialCounter
            GlobalState.log("[start-diag] $event $map")
            diagnosticSink?.invoke(event, map)
        } catch (e: Throwable) {
            GlobalState.log("emitStartDiag($event) failed: $e")
        }
    }

    /**
     * Fire-and-forget on the app's scope, so callers can invoke it while holding mutex without
     * waiting on the remote.
     */
    fun launchAbort(attempt: StartAttempt, trigger: String) {
        GlobalState.launch {
            sendAbort(attempt, trigger)
        }
    }

    /** Must be called with [mutex] held. */
    fun releaseAttempt(attempt: StartAttempt, why: String) {
        // Settles the attempt with 0 and completes stopped, which wakes any stop() caller waiting
        // on it.
        attempt.tryCommit(0L)
        attempt.stopped.complete(Unit)
        if (pendingHolder?.attempt === attempt) {
            pendingHolder = null
        }
        // Only releasing the current attempt resets the projection to STOP with run time 0;
        // releasing a parked attempt leaves serviceState as it is.
        if (currentAttempt === attempt) {
            currentAttempt = null
            lastRunTime = 0L
            serviceState.value = RunState.STOP
        }
        emitStartDiag("start:released", mapOf("attemptId" to attempt.attemptId, "why" to why), attempt.serial)
    }

    /**
     * Resends the parked abort, if prepare has returned, under the given trigger name.
     */
    suspend fun abortPending(trigger: String) {
        val attempt = mutex.withLock { pendingAttempt() }
        if (attempt != null) {
            launchAbort(attempt, trigger)
        }
    }

    /**
     * Stops a service that has no attempt object, because it was adopted from the remote's run
     * time. The remote call issued here is getTrafficBytes. The projection is reset only if
     * serialCounter still equals the serial captured when the plan was made.
     */
    suspend fun runLegacyStop(plan: LegacyStop) {
        val serial = plan.serial
        val slot = plan.gate
        try {
            RemoteService.getTrafficBytes()
            mutex.withLock {
                if (serial == serialCounter) {
                    lastRunTime = 0L
                    serviceState.value = RunState.STOP
                }
            }
        } finally {
            // Reached also on an exception. If the projection is still PENDING, the stop did not
            // land and START is restored.
            mutex.withLock {
                // The stop did not land: a still-pending state goes back to started.
                if (serial == serialCounter && serviceState.value == RunState.PENDING) {
                    serviceState.value = RunState.START
                }
                if (stopSlot === slot) {
                    stopSlot = null
                }
            }
            // Completed last and unconditionally, so JoinStop waiters and the stop() caller are
            // released even on failure.
            slot.complete(Unit)
        }
    }

    /**
     * Reports 0 whenever the projection is not START, even if lastRunTime holds a value.
     */
    suspend fun getRunTime(): Long = mutex.withLock {
        if (serviceState.value == RunState.START) lastRunTime else 0L
    }

    /**
     * Published, cleanup-pending and no-op outcomes pass through. Any other non-IO outcome marks
     * the journal indeterminate. An IO failure first runs journal recovery: if the recovery
     * reports the pointer committed, the outcome is returned without marking it indeterminate.
     */
    suspend fun completeSnapshot(attemptId: String, outcome: FinishOutcome): FinishOutcome {
        if (outcome is Published || outcome is PublishedCleanupPending) {
            return outcome
        }
        if (outcome is FinishNoop) {
            return outcome
        }
        if (outcome !is FinishIoFailure) {
            return reportFinishFailure(attemptId, outcome)
        }
        if (settleSnapshot() is SettleCommitted) {
            GlobalState.log("[w8-snap] publish io failure but pointer committed; journal settled")
            return outcome
        }
        return reportFinishFailure(attemptId, outcome)
    }

    /**
     * Each of these thin wrappers runs one SnapshotJournal call under mutex, so journal reads and
     * writes are serialized with the lifecycle state.
     */
    suspend fun loadSnapshot(attemptId: String) = mutex.withLock {
        SnapshotJournal.abandonAttempt(attemptId)
    }

    suspend fun readStoredPointer() = mutex.withLock {
        SnapshotJournal.advanceEpoch()
    }

    suspend fun writeSnapshot(pointer: Candidate, record: SnapshotRecord) = mutex.withLock {
        SnapshotJournal.beginCommit(pointer, record)
    }

    suspend fun advanceSnapshot(attemptId: String, stage: JournalStage, record: SnapshotRecord?) = mutex.withLock {
        SnapshotJournal.finishAttempt(attemptId, stage, record)
    }

    /**
     * Stages other than Consumed are recorded directly, with no proof. Consumed requires the
     * journal's pointer to belong to this attempt, otherwise the result is FinishNoop. The pointer
     * is then verified on the IO dispatcher without the lock, and a verify timeout is reported as
     * a missing candidate.
     */
    suspend fun commitSnapshot(attemptId: String, stage: JournalStage): FinishOutcome {
        if (stage != JournalStage.Consumed) {
            return advanceSnapshot(attemptId, stage, null)
        }
        val pointer = findSnapshotByAttempt(attemptId) ?: return FinishNoop.INSTANCE
        val verified = withContext(Dispatchers.IO) {
            SnapshotJournal.verify(pointer)
        }
        return when (verified) {
            is Invalid -> reportFinishFailure(attemptId, CandidateInvalid(verified.reason))
            is IoFailure4 -> reportFinishFailure(attemptId, FinishIoFailure(verified.reason))
            is VerifyTimeout -> reportFinishFailure(attemptId, CandidateMissing.INSTANCE)
            is Verified -> {
                // The proof is written with the Consumed stage, then the write's outcome goes
                // through the same classification as any other.
                val outcome = advanceSnapshot(attemptId, JournalStage.Consumed, verified.proof)
                completeSnapshot(attemptId, outcome)
            }
        }
    }

    suspend fun clearSnapshot(attemptId: String?) = mutex.withLock {
        SnapshotJournal.setAccountScope(attemptId)
    }

    suspend fun finishSnapshot(attemptId: String) = mutex.withLock {
        SnapshotJournal.finishAttempt(attemptId, JournalStage.Indeterminate, null)
    }

    /** The journal's pointer, only while it belongs to [attemptId]. */
    suspend fun findSnapshotByAttempt(attemptId: String): Candidate? = mutex.withLock {
        val read = SnapshotJournal.readJournal()
        if (read is OkJson) {
            val json = read.json
            if (json.optString("attemptId") == attemptId) {
                return@withLock SnapshotJournal.parseRequest(json)
            }
        }
        null
    }

    /**
     * Runs journal recovery under the lock; completeSnapshot uses it to decide whether an IO
     * failure can be ignored.
     */
    suspend fun settleSnapshot() = mutex.withLock {
        SnapshotJournal.recover()
    }

    suspend fun beginSnapshot(
        attemptId: String,
        source: String,
        version: Int,
        size: Long,
        digest: String,
        createdAt: Long,
        deadline: Long,
    ) = mutex.withLock {
        SnapshotJournal.stageAttempt(attemptId, source, version, size, digest, createdAt, deadline)
    }

    /**
     * Stages the attempt, verifies the candidate on the IO dispatcher without the lock, and then
     * publishes it. The lock is released between these three steps, and the publish step can
     * report a stale epoch or pointer. Only an idle publish result gives Started with the snapshot
     * id; cleanup-pending is passed on, and every other result becomes SnapshotFailed with a
     * reason.
     */
    suspend fun classifyStartResult(
        attemptId: String,
        source: String,
        version: Int,
        size: Long,
        digest: String,
        createdAt: Long,
        deadline: Long,
    ): StartAttemptResult {
        val pointer = when (val begun = beginSnapshot(attemptId, source, version, size, digest, createdAt, deadline)) {
            is OkRequest -> begun.request
            is UnavailableOutcome -> return SnapshotFailed(begun.reason)
        }
        val verified = withContext(Dispatchers.IO) {
            SnapshotJournal.verify(pointer)
        }
        val record = when (verified) {
            is Invalid -> return SnapshotFailed(verified.reason)
            is IoFailure4 -> return SnapshotFailed(verified.reason)
            is VerifyTimeout -> return SnapshotFailed("deadline")
            is Verified -> verified.proof
        }
        return when (val published = writeSnapshot(pointer, record)) {
            is IdleOutcome -> Started(pointer.snapshotId)
            is StaleEpoch2 -> SnapshotFailed("stale epoch ${published.current}")
            is PublishStalePointer -> SnapshotFailed("stale pointer ${published.pointer}")
            is IoFailure3 -> SnapshotFailed(published.reason)
            is CandidateInvalid2 -> SnapshotFailed(published.reason)
            is PublishTimeout -> SnapshotFailed("deadline")
            is CleanupPending2 -> CleanupPending(published.attemptId, published.reason)
        }
    }

    /** Ends [attemptId] by the name of its ConsumeState (Consumed, NotConsumed, Indeterminate). */
    suspend fun resolveAttemptState(attemptId: String, disposition: String): FinishOutcome =
        commitSnapshot(attemptId, JournalStage.valueOf(disposition))

    /**
     * Builds NotificationParams from sharedState's current profile name, stop text and statistics
     * flag.
     */
    suspend fun updateNotification() {
        RemoteService.updateNotification(
            NotificationParams(
                sharedState.currentProfileName,
                sharedState.stopText,
                sharedState.onlyStatisticsProxy,
            )
        )
    }

    /**
     * Locks only around markAbandoned and launches the abort afterwards, so it must not be called
     * while mutex is held.
     */
    suspend fun abandon(attempt: StartAttempt, reason: String) {
        val toAbort = mutex.withLock {
            markAbandoned(attempt, reason, true)
        }
        if (toAbort != null) {
            launchAbort(toAbort, "abandon")
        }
    }

    /** Must be called with [mutex] held. */
    suspend fun planStart(): StartPlan {
        // An existing attempt decides the answer first: a Pending attempt is joined, a Committed
        // one returns the cached run time, and a Stopping one returns 0 and resends its abort.
        val current = currentAttempt
        if (current != null) {
            return when (current.phase) {
                AttemptPhase.Pending -> AwaitAttempt(current)
                AttemptPhase.Committed -> StartReturn(lastRunTime, "committed", null)
                AttemptPhase.Stopping -> StartReturn(0L, "teardown-in-flight", pendingAttempt())
            }
        }
        // With no attempt, a START projection is adopted, and a PENDING projection or a live
        // stopSlot means a legacy stop is running, so 0 is returned.
        if (serviceState.value == RunState.START) {
            return StartReturn(lastRunTime, "adopted", null)
        }
        if (serviceState.value == RunState.PENDING || stopSlot != null) {
            return StartReturn(0L, "legacy-stop-in-flight", null)
        }
        if (pendingHolder != null) {
            return StartReturn(0L, "pending-abort", pendingAttempt())
        }
        // Before the first mint, the remote's run time is read while the lock is held. A non-zero
        // value is adopted as already started; an unavailable run time returns 0 rather than
        // minting.
        if (!firstSyncDone) {
            RemoteService.ensureBinding()
            when (val sync = RemoteService.measureDelay()) {
                is RunTimeKnown -> {
                    firstSyncDone = true
                    emitStartDiag("start:first-sync", mapOf("caller" to "start", "runTime" to sync.runTime))
                    if (sync.runTime != 0L) {
                        lastRunTime = sync.runTime
                        serviceState.value = RunState.START
                        return StartReturn(sync.runTime, "adopted-on-first-sync", null)
                    }
                }
                is RunTimeUnavailable -> {
                    emitStartDiag("start:first-sync", mapOf("caller" to "start", "unavailable" to sync.reason))
                    return StartReturn(0L, "first-sync-unavailable", null)
                }
            }
        }
        // Minting: for example, serialCounter 4 becomes 5 and the id ends in the next
        // attemptCounter value. The job is lazy, so it runs only when launchService starts it
        // after the lock is released, by which time currentAttempt is already set.
        serialCounter += 1L
        val attempt = StartAttempt("$idPrefix-${attemptCounter.incrementAndGet()}", serialCounter)
        attempt.job = GlobalState.launch(start = CoroutineStart.LAZY) {
            runStartAttempt(attempt)
        }
        currentAttempt = attempt
        serviceState.value = RunState.PENDING
        return NewAttempt(attempt)
    }

    suspend fun awaitNotificationPermission(serial: Long): Boolean {
        // Without the plugin the permission counts as granted. The finally block cancels the
        // request if the wait ends by cancellation or error before an answer arrives.
        val plugin = pluginHost?.plugins?.get(PermissionPlugin::class.java) as PermissionPlugin?
        if (plugin == null) {
            emitStartDiag("notif:skip-no-plugin", serial = serial)
            return true
        }
        val deferred = CompletableDeferred<Boolean>()
        val waiter = PermissionWaiter(deferred, 1)
        try {
            plugin.requestNotificationPermission(waiter, serial)
            return deferred.await()
        } finally {
            if (!deferred.isCompleted) {
                plugin.cancelNotificationPermission(waiter)
            }
        }
    }

    /** Waits for the start result, abandoning the attempt once the cap passes. */
    suspend fun awaitStartResult(attempt: StartAttempt): Long {
        // Waits at most 45 s. After that, the attempt is abandoned and awaited again with no cap,
        // so the value returned is whatever the attempt is finally settled with.
        val result = withTimeoutOrNull(45000L) {
            attempt.result.await()
        }
        if (result != null) {
            return result
        }
        emitStartDiag("start:timeout", mapOf("timeoutMs" to 45000L), attempt.serial)
        abandon(attempt, "cap")
        return attempt.result.await()
    }

    /**
     * The plugin path mirrors awaitNotificationPermission. Without the plugin, a disabled VPN
     * needs no consent. Otherwise VpnService.prepare returns null only when consent was already
     * given, so no consent dialog is shown on this path.
     */
    suspend fun awaitVpnPrepare(enable: Boolean, serial: Long): Boolean {
        val plugin = pluginHost?.plugins?.get(PermissionPlugin::class.java) as PermissionPlugin?
        if (plugin != null) {
            val deferred = CompletableDeferred<Boolean>()
            val waiter = PermissionWaiter(deferred, 0)
            try {
                plugin.requestVpnPermission(waiter, serial, enable)
                return deferred.await()
            } finally {
                if (!deferred.isCompleted) {
                    plugin.cancelVpnPermission(waiter)
                }
            }
        }
        emitStartDiag("prepare:no-plugin-fallback", mapOf("enableVpn" to enable), serial)
        if (!enable) {
            return true
        }
        val prepared = VpnService.prepare(GlobalState.application!!) == null
        emitStartDiag("prepare:no-plugin-result", mapOf("prepared" to prepared), serial)
        return prepared
    }

    /**
     * Commit leg, reached from reportPrepareTerminal after a successful prepare. Any admission
     * other than Accepted abandons the attempt.
     */
    suspend fun dispatchCommit(attempt: StartAttempt) {
        emitStartDiag("start:commit-dispatch", mapOf("attemptId" to attempt.attemptId), attempt.serial)
        val admission = RemoteService.tryStop(attempt.attemptId)
        emitStartDiag("start:commit-admission", mapOf("admission" to admission.name), attempt.serial)
        if (admission != Admission.Accepted) {
            abandon(attempt, "commit-admission-${admission.name}")
        }
    }

    /**
     * Forces a fresh first sync and settles the current attempt with 0. An undispatched attempt is
     * cancelled and released. A dispatched one is parked for an abort and detached from
     * currentAttempt without releaseAttempt, so its stopped deferred stays open until the abort
     * resolves.
     */
    suspend fun onRemoteLost(message: String) {
        mutex.withLock {
            firstSyncDone = false
            val current = currentAttempt
            emitStartDiag(
                "start:remote-lost",
                mapOf(
                    "message" to message,
                    "attemptId" to current?.attemptId,
                    "phase" to current?.phase?.name,
                ),
                current?.serial,
            )
            if (current != null) {
                current.tryCommit(0L)
                if (!current.dispatched) {
                    current.job?.cancel()
                    releaseAttempt(current, "remote-lost-before-dispatch")
                } else {
                    if (pendingHolder?.attempt !== current) {
                        pendingHolder = PendingAbort(current)
                    }
                    currentAttempt = null
                }
            }
            // Need marks the parked abort for resending by the next pendingAttempt caller, such as
            // syncFirstStart, and the projection is forced to STOP.
            pendingHolder?.state = AbortState.Need
            lastRunTime = 0L
            serviceState.value = RunState.STOP
        }
    }

    /**
     * Acts only from STOP. With a host engine, the start is requested over the plugin channel and
     * None is returned even if the plugin is absent. Without a host, nothing is built and OpenApp
     * is returned.
     */
    suspend fun startService(): ServiceActionResult {
        mutex.withLock {
            if (serviceState.value != RunState.STOP) {
                return ServiceActionResult.None
            }
            val plugin = pluginHost?.plugins?.get(ServicePlugin::class.java) as ServicePlugin?
            if (plugin != null) {
                plugin.channel.invokeMethodOnMainThread("start", null)
            }
            if (pluginHost != null) {
                return ServiceActionResult.None
            }
            GlobalState.log("[h0] headless start blocked (directStart=false, configCheck=skipped) -> NOT building VPN")
            return ServiceActionResult.OpenApp
        }
    }

    /**
     * The plan is made under the lock; the waiting and the abort resend happen outside it. A new
     * attempt's lazy job is started only here, after the lock is released.
     */
    suspend fun launchService(): Long {
        val plan = mutex.withLock { planStart() }
        return when (plan) {
            is StartReturn -> {
                val runTime = plan.runTime
                if (runTime == 0L) {
                    emitStartDiag("start:return-zero", mapOf("reason" to plan.reason))
                }
                plan.resend?.let { launchAbort(it, "start") }
                runTime
            }
            is AwaitAttempt -> awaitStartResult(plan.slot)
            is NewAttempt -> {
                val attempt = plan.slot
                emitStartDiag("start:mint", mapOf("attemptId" to attempt.attemptId), attempt.serial)
                attempt.job?.start()
                awaitStartResult(attempt)
            }
        }
    }

    /**
     * In STOP before any sync, stop() is launched so that planStop can read the remote and stop a
     * service it finds running. It is launched rather than called because stop() takes mutex,
     * which is held here.
     */
    suspend fun handleStopServiceAction(): ServiceActionResult {
        mutex.withLock {
            if (serviceState.value == RunState.STOP) {
                if (!firstSyncDone) {
                    GlobalState.launch { stop() }
                }
                return ServiceActionResult.None
            }
            val plugin = pluginHost?.plugins?.get(ServicePlugin::class.java) as ServicePlugin?
            if (plugin != null) {
                plugin.channel.invokeMethodOnMainThread("stop", null)
            }
            if (pluginHost != null) {
                return ServiceActionResult.None
            }
            // Headless path: shows the stop tip and stops directly.
            GlobalState.application!!.showToast(sharedState.stopTip)
            GlobalState.launch { stop() }
            return ServiceActionResult.None
        }
    }

    /** Stops and reports whether the stop finished within [timeout] milliseconds. */
    suspend fun awaitWithTimeout(timeout: Long): Boolean {
        // The stop runs in its own coroutine on the app's scope, so the timeout bounds only the
        // wait. For example, with timeout 3000 and a stop taking 5000 ms, false is returned while
        // the stop keeps running.
        val deferred = GlobalState.async {
            stop()?.await()
            true
        }
        deferred.invokeOnCompletion { }
        val stopped = withTimeoutOrNull(timeout) {
            deferred.await()
        }
        return stopped ?: false
    }

    /**
     * Resends any parked abort, then skips the sync while an attempt, abort or legacy stop is
     * active so their projection is not overwritten. A known run time of 0 sets STOP and a
     * non-zero one sets START; an unavailable run time leaves the projection unchanged.
     */
    suspend fun syncFirstStart() {
        mutex.withLock {
            RemoteService.ensureBinding()
            pendingAttempt()?.let { launchAbort(it, "sync") }
            if (currentAttempt != null || pendingHolder != null || stopSlot != null) {
                return@withLock
            }
            when (val sync = RemoteService.measureDelay()) {
                is RunTimeKnown -> {
                    firstSyncDone = true
                    lastRunTime = sync.runTime
                    serviceState.value = if (sync.runTime == 0L) RunState.STOP else RunState.START
                }
                is RunTimeUnavailable -> {
                    GlobalState.log("[start] sync: runTime unavailable (${sync.reason}); projection kept")
                }
            }
        }
    }

    /**
     * The handler is chosen under the lock and run after the lock is released, because both
     * handlers lock mutex themselves and recheck serviceState, which may have changed in between.
     */
    suspend fun dispatchServiceAction(): ServiceActionResult {
        var action: (suspend () -> ServiceActionResult?)? = null
        mutex.withLock {
            action = when (serviceState.value) {
                RunState.PENDING -> ::handleStopServiceAction
                RunState.START -> ::handleStopServiceAction
                RunState.STOP -> ::startService
            }
        }
        val handler = action ?: return ServiceActionResult.None
        return handler() ?: ServiceActionResult.None
    }

    /**
     * Records the attempt as Indeterminate in the journal and returns the outcome unchanged.
     */
    suspend fun reportFinishFailure(attemptId: String, outcome: FinishOutcome): FinishOutcome {
        val record = finishSnapshot(attemptId)
        GlobalState.log("[w8-snap] finish failed after core consumed ($outcome); journal kept as indeterminate=$record")
        return outcome
    }

    /** Must be called with [mutex] held. */
    @JvmStatic
    suspend fun planStop(): StopPlan {
        // An active attempt is either already Stopping, so its abort is simply resent, or it is
        // abandoned with onlyIfPending false, so even a Committed attempt is torn down. The caller
        // waits on its stopped deferred.
        val current = currentAttempt
        if (current != null) {
            val abort = if (current.phase == AttemptPhase.Stopping) {
                pendingAttempt()
            } else {
                markAbandoned(current, "user-stop", false)
            }
            return AttemptStop(current.stopped, abort)
        }
        val holder = pendingHolder
        if (holder != null) {
            return AttemptStop(holder.attempt.stopped, pendingAttempt())
        }
        // Without an attempt: PENDING joins the running legacy stop's slot, and START moves to
        // PENDING with a new slot. STOP before any sync reads the remote and starts a legacy stop
        // only if a non-zero run time shows it running.
        when (serviceState.value) {
            RunState.PENDING -> {
                val slot = stopSlot
                if (slot != null) {
                    return JoinStop(slot)
                }
                GlobalState.log("[stop] PENDING without a slot or a stop in flight; nothing to join")
                return NoStop
            }
            RunState.START -> {
                serviceState.value = RunState.PENDING
                val slot = CompletableDeferred<Unit>()
                stopSlot = slot
                return LegacyStop(serialCounter, slot)
            }
            RunState.STOP -> {
                if (firstSyncDone) {
                    return NoStop
                }
                RemoteService.ensureBinding()
                when (val sync = RemoteService.measureDelay()) {
                    is RunTimeUnavailable -> {
                        emitStartDiag("start:first-sync", mapOf("caller" to "stop", "unavailable" to sync.reason))
                        return NoStop
                    }
                    is RunTimeKnown -> {
                        firstSyncDone = true
                        emitStartDiag("start:first-sync", mapOf("caller" to "stop", "runTime" to sync.runTime))
                        if (sync.runTime != 0L) {
                            lastRunTime = sync.runTime
                            serviceState.value = RunState.PENDING
                            val slot = CompletableDeferred<Unit>()
                            stopSlot = slot
                            return LegacyStop(serialCounter, slot)
                        }
                        return NoStop
                    }
                }
            }
        }
    }
}

/**
 * Routes this file's logging to AppHolder.logDebug.
 */
private fun AppHolder.log(text: String) = AppHolder.logDebug(text)

private val AppHolder.application get() = AppHolder.application
