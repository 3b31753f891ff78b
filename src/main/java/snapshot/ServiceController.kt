package snapshot

import android.net.VpnService
import android.os.Binder
import attempts.PendingAbort
import com.mivario.clash.models.SharedState
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import service.AppHolder
import extensions.invokeMethodOnMainThread
import extensions.showToast
import io.flutter.embedding.engine.FlutterEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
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
import snapshot.AttemptState as AttemptPhase
import snapshot.AwaitRelease as AttemptStop
import snapshot.CompletionCallback as PermissionWaiter
import snapshot.Join as AwaitAttempt
import snapshot.JoinLegacy as JoinStop
import snapshot.LaunchAction as ServiceActionResult
import snapshot.LegacyTeardown as LegacyStop
import snapshot.Mint as NewAttempt
import snapshot.OkValue as RunTimeKnown
import snapshot.Phase as RunState
import snapshot.SendState as AbortState
import snapshot.StartResult as StartPlan
import snapshot.TeardownState as StopPlan
import snapshot.UnavailableSignal as RunTimeUnavailable
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Single authority for the service state and the start-attempt lifecycle. */
object ServiceController {
    val mutex = Mutex()
    var lastRunTime = 0L
    @JvmField var sharedState = SharedState()
    val serviceState = MutableStateFlow(RunState.STOP)

    // Per-placement serial stamped into every start diagnostic.
    var serialCounter = 0L
    var stopSlot: CompletableDeferred<Unit>? = null
    @JvmField var pluginHost: FlutterEngine? = null
    @JvmField var diagnosticSink: ((String, Map<String, Any?>) -> Unit)? = null
    /**
     * Created once per process, on first use.
     */
    val idPrefix by lazy { UUID.randomUUID().toString() }
    val attemptCounter = AtomicLong(0L)

    @Volatile @JvmField
    var currentAttempt: StartAttempt? = null
    var pendingHolder: PendingAbort? = null
    var firstSyncDone = false
    val ackBinder = Binder()
    val ackInterface = AttemptAckBinder().apply {
        attachInterface(this, "com.mivario.clash.service.IAttemptAckInterface")
    }

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
        AtomicBoolean(false)
    }

    /** Returns the pending-abort attempt once its prepare call has returned, marking the abort as sent. */
    fun pendingAttempt(): StartAttempt? {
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
        var effective = false
        // Takes effect only for the current attempt that is not already Stopping. With
        // onlyIfPending it also needs the attempt to be Pending and unsettled. Otherwise the call
        // only logs and returns null.
        if (currentAttempt === attempt) {
            val phase = attempt.phase
            if (phase != AttemptPhase.Stopping) {
                if (onlyIfPending) {
                    if (phase == AttemptPhase.Pending) {
                        val settled = synchronized(attempt) { attempt.settled ?: 0L }
                        if (settled == 0L) {
                            effective = true
                        }
                    }
                } else {
                    effective = true
                }
            }
        }
        emitStartDiag(
            "start:abandon",
            mapOf("reason" to reason, "effective" to effective, "dispatched" to attempt.dispatched),
            attempt.serial,
        )
        if (!effective) {
            return null
        }
        attempt.settle(0L)
        // The remote side never received prepare, so cancelling the lazy job and releasing locally
        // is enough, with no abort.
        if (!attempt.dispatched) {
            attempt.job?.cancel()
            releaseAttempt(attempt, "abandoned-before-dispatch")
            return null
        }
        attempt.phase = AttemptPhase.Stopping
        serviceState.value = RunState.PENDING
        // The abort is returned only if the prepare call has already returned. If it has not,
        // pendingAttempt gives null here and dispatchPrepare sends the abort itself after setting
        // prepareReturned, so an abort never overtakes its prepare.
        pendingHolder = PendingAbort(attempt)
        return pendingAttempt()
    }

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
                // The code carries an enum ordinal, so success is compared by ordinal.
                if (code != ResultCode.Success.ordinal) {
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
        // Commit runs outside the lock because dispatchCommit may call abandon, which takes the
        // non-reentrant mutex again.
        if (target != null) {
            commitAttempt(target)
        }
    }

    @JvmStatic suspend fun settleAttempt(attemptId: String, committed: Boolean, code: Int, reason: String, runTime: Long) {
        mutex.withLock {
            var current = currentAttempt
            if (current == null || current.attemptId != attemptId) {
                current = null
            }
            // Falls back to the parked attempt, which onRemoteLost removes from currentAttempt, so
            // its settle still releases it.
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
                // A committed report is applied only to a current Pending attempt with a nonzero
                // run time. A Stopping attempt stays parked until its abort or a non-committed
                // settle releases it.
                if (!committed) {
                    releaseAttempt(target, "settle-not-committed")
                } else if (current != null && current.phase == AttemptPhase.Pending && runTime != 0L) {
                    current.phase = AttemptPhase.Committed
                    lastRunTime = runTime
                    serviceState.value = RunState.START
                }
            }
        }
    }

    @JvmStatic suspend fun dispatchPrepare(attempt: StartAttempt, options: VpnOptions) {
        emitStartDiag(
            "start:prepare-dispatch",
            mapOf("attemptId" to attempt.attemptId, "enableVpn" to options.enable),
            attempt.serial,
        )
        CoreBridge.getEngine().start()
        val admission = CoreBridge.startVpn(attempt.attemptId, options, ackBinder, ackInterface)
        emitStartDiag("start:prepare-admission", mapOf("admission" to admission.name), attempt.serial)
        val toAbort = mutex.withLock {
            // This is set under the mutex so markAbandoned and this block agree. An abandon before
            // this point is picked up here, and one after it gets the attempt back from
            // pendingAttempt at once.
            attempt.prepareReturned = true
            // The attempt was abandoned while prepare was in flight, so its deferred abort goes
            // out now.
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

    @JvmStatic suspend fun runStartAttempt(attempt: StartAttempt) {
        val serial = attempt.serial
        try {
            if (!awaitNotificationResult(serial)) {
                emitStartDiag("notif:result", mapOf("shouldStart" to false), serial)
                abandonAttempt(attempt, "notification-refused")
                return
            }
            // This is rechecked after the permission wait, because the attempt may have been
            // abandoned or replaced meanwhile.
            val options = mutex.withLock {
                if (currentAttempt === attempt && attempt.phase == AttemptPhase.Pending) {
                    sharedState.vpnOptions
                } else {
                    null
                }
            }
            if (options == null) {
                abandonAttempt(attempt, "not-current-or-no-options")
                return
            }
            val prepared = requestVpnConsent(options.enable, serial)
            emitStartDiag("prepare:result", mapOf("prepared" to prepared, "enableVpn" to options.enable), serial)
            if (!prepared) {
                abandonAttempt(attempt, "consent-refused")
                return
            }
            // After this flag flips, abandoning no longer cancels the job locally; it has to go
            // through an abort to the remote side.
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
            // Once dispatched is true the prepare call must finish and set prepareReturned even if
            // this job is cancelled. Otherwise a parked abort would wait on prepareReturned
            // forever.
            withContext(NonCancellable) {
                dispatchPrepare(attempt, options)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emitStartDiag("start:exception", mapOf("error" to e.toString()), serial)
            AppHolder.logDebug("start service failed: $e")
            abandonAttempt(attempt, "exception")
        }
    }

    @JvmStatic suspend fun abortAttempt(attempt: StartAttempt, trigger: String) {
        CoreBridge.getEngine().start()
        emitStartDiag(
            "start:abort-send",
            mapOf("attemptId" to attempt.attemptId, "trigger" to trigger),
            attempt.serial,
        )
        val admission = CoreBridge.tryStart(attempt.attemptId, trigger)
        mutex.withLock {
            var holder = pendingHolder
            // The holder may have been released or replaced while the abort was in flight; then
            // the admission is only logged.
            if (holder == null || holder.attempt !== attempt) {
                holder = null
            }
            emitStartDiag(
                "start:abort-admission",
                mapOf("admission" to admission.name, "stillPending" to (holder != null)),
                attempt.serial,
            )
            if (holder != null) {
                when (admission) {
                    // Accepted waits for the settle terminal to release the attempt. Stale
                    // releases it here. Any other admission keeps the holder, so the next
                    // pendingAttempt caller (sync, start, stop, flush) sends the abort again.
                    Admission.Accepted, Admission.AlreadyTerminal -> holder.state = AbortState.Waiting
                    Admission.Stale -> releaseAttempt(attempt, "abort-stale")
                    else -> holder.state = AbortState.Failed
                }
            }
        }
    }

    /** Returns the deferred a caller can await for the stop to finish, or null when nothing is to wait for. */
    suspend fun requestStop(): Deferred<Unit>? {
        val plan = mutex.withLock { retry() }
        when (plan) {
            NoStop -> {}
            is AttemptStop -> {
                plan.abort?.let { launchAbort(it, "user-stop") }
                return plan.released
            }
            is JoinStop -> return plan.inFlight
            is LegacyStop -> stopAndRelease(plan)
        }
        return null
    }

    fun emitStartDiag(event: String, detail: Map<String, Any?> = emptyMap(), serial: Long? = null) {
        // Throwable is caught so diagnostics never break start or stop, including callers that
        // hold the mutex.
        try {
            val map = HashMap<String, Any?>(detail)
            // Without an attempt serial the latest minted serial is stamped.
            map["startSerial"] = serial ?: serialCounter
            AppHolder.logDebug("[start-diag] $event $map")
            diagnosticSink?.invoke(event, map)
        } catch (e: Throwable) {
            AppHolder.logDebug("emitStartDiag($event) failed: $e")
        }
    }

    /**
     * Runs in the global scope so callers never wait on the remote call. sendAbort takes the
     * mutex, so this is also how callers holding it send one.
     */
    fun launchAbort(attempt: StartAttempt, trigger: String) {
        AppHolder.instance.launch {
            abortAttempt(attempt, trigger)
        }
    }

    /** Must be called with [mutex] held. */
    fun releaseAttempt(attempt: StartAttempt, why: String) {
        // Completing stopped wakes every stop() caller holding this attempt's AttemptStop. Service
        // state is reset only if the attempt is still current.
        attempt.settle(0L)
        attempt.stopped.complete(Unit)
        if (pendingHolder?.attempt === attempt) {
            pendingHolder = null
        }
        if (currentAttempt === attempt) {
            currentAttempt = null
            lastRunTime = 0L
            serviceState.value = RunState.STOP
        }
        emitStartDiag("start:released", mapOf("attemptId" to attempt.attemptId, "why" to why), attempt.serial)
    }

    suspend fun abortPending(trigger: String) {
        val attempt = mutex.withLock { pendingAttempt() }
        if (attempt != null) {
            launchAbort(attempt, trigger)
        }
    }

    suspend fun stopAndRelease(plan: LegacyStop) {
        val serial = plan.serial
        val slot = plan.gate
        try {
            CoreBridge.getEngine().start()
            CoreBridge.getTrafficBytes()
            mutex.withLock {
                // State is reset only if no new attempt was minted since the stop was planned.
                if (serial == serialCounter) {
                    lastRunTime = 0L
                    serviceState.value = RunState.STOP
                }
            }
        } finally {
            mutex.withLock {
                // The stop did not land: a still-pending state goes back to started.
                if (serial == serialCounter && serviceState.value == RunState.PENDING) {
                    serviceState.value = RunState.START
                }
                if (stopSlot === slot) {
                    stopSlot = null
                }
            }
            // Always completed, even when the remote stop throws, so JoinStop waiters return.
            slot.complete(Unit)
        }
    }

    suspend fun getRunTime(): Long = mutex.withLock {
        // While pending or stopped the reported run time is 0.
        if (serviceState.value == RunState.START) lastRunTime else 0L
    }

    suspend fun completeSnapshot(attemptId: String, outcome: SnapshotValue): SnapshotValue {
        if (outcome is Published || outcome is PublishedCleanupPending) {
            return outcome
        }
        if (outcome is CandidateAbsent) {
            return outcome
        }
        // Invalid and timeout outcomes skip the settle check.
        if (outcome !is IoFailure) {
            return recordSnapshotFailure(attemptId, outcome)
        }
        // An IO failure during publish may still have committed the pointer. If the journal
        // settles as committed, the failure is returned without marking the journal indeterminate.
        if (loadLatestSnapshot() is RecoveredOutcome) {
            AppHolder.logDebug("[w8-snap] publish io failure but pointer committed; journal settled")
            return outcome
        }
        return recordSnapshotFailure(attemptId, outcome)
    }

    suspend fun loadSnapshot(attemptId: String) = mutex.withLock {
        SnapshotStore.abandonAttempt(attemptId)
    }

    suspend fun readStoredPointer() = mutex.withLock {
        SnapshotStore.advanceEpoch()
    }

    suspend fun writeSnapshot(pointer: Candidate, record: CandidateProof) = mutex.withLock {
        SnapshotStore.beginCommit(pointer, record)
    }

    suspend fun persistState(attemptId: String, stage: ConsumeState, record: CandidateProof?) = mutex.withLock {
        SnapshotStore.finishAttempt(attemptId, stage, record)
    }

    suspend fun commitSnapshot(attemptId: String, stage: ConsumeState): SnapshotValue {
        if (stage != ConsumeState.Consumed) {
            return persistState(attemptId, stage, null)
        }
        // With no journal entry for this attempt, nothing can be consumed.
        val pointer = findSnapshotByAttempt(attemptId) ?: return CandidateAbsent.INSTANCE
        // Verification runs on the IO dispatcher and outside the mutex, so other journal calls are
        // not blocked meanwhile.
        val verified = withContext(Dispatchers.IO) {
            (SnapshotCandidateTask(pointer, null, 0) as suspend CoroutineScope.() -> ResultBase)(this)
        }
        return when (verified) {
            is Invalid -> recordSnapshotFailure(attemptId, CandidateInvalid(verified.reason))
            is IoFailure4 -> recordSnapshotFailure(attemptId, IoFailure(verified.reason))
            is ClosedResult -> recordSnapshotFailure(attemptId, CandidateMissing.INSTANCE)
            is ProofOk -> {
                val outcome = persistState(attemptId, ConsumeState.Consumed, verified.proof)
                completeSnapshot(attemptId, outcome)
            }
        }
    }

    suspend fun clearSnapshot(scope: String?) = mutex.withLock {
        SnapshotStore.setAccountScope(scope)
    }

    suspend fun discardSnapshot(attemptId: String) = mutex.withLock {
        SnapshotStore.finishAttempt(attemptId, ConsumeState.Indeterminate, null)
    }

    /** The journal's candidate, only while it belongs to [attemptId]. */
    suspend fun findSnapshotByAttempt(attemptId: String): Candidate? = mutex.withLock {
        val read = SnapshotStore.readJournal()
        if (read is OkJson) {
            val json = read.json
            // An entry written for another attempt yields no candidate.
            if (json.optString("attemptId") == attemptId) {
                return@withLock SnapshotStore.parseRequest(json)
            }
        }
        null
    }

    suspend fun loadLatestSnapshot() = mutex.withLock {
        SnapshotStore.recover()
    }

    suspend fun appendJournalEntry(
        candidateId: String,
        digest: String,
        keyAliasVersion: Int,
        accountEpoch: Long,
        handoffSession: String,
        handoffGeneration: Long,
        budgetMs: Long,
    ) = mutex.withLock {
        SnapshotStore.stageAttempt(candidateId, digest, keyAliasVersion, accountEpoch, handoffSession, handoffGeneration, budgetMs)
    }

    suspend fun classifyStartResult(
        candidateId: String,
        digest: String,
        keyAliasVersion: Int,
        accountEpoch: Long,
        handoffSession: String,
        handoffGeneration: Long,
        budgetMs: Long,
    ): StartAttemptResult {
        val pointer = when (val begun = appendJournalEntry(candidateId, digest, keyAliasVersion, accountEpoch, handoffSession, handoffGeneration, budgetMs)) {
            is OkRequest -> begun.request
            is UnavailableOutcome -> return Rejected(begun.reason)
        }
        // Begin, verify and publish each take the lock separately, so publish can report a stale
        // epoch or pointer left by a concurrent call.
        val verified = withContext(Dispatchers.IO) {
            (SnapshotCandidateTask(pointer, null, 0) as suspend CoroutineScope.() -> ResultBase)(this)
        }
        val record = when (verified) {
            is Invalid -> return Rejected(verified.reason)
            is IoFailure4 -> return Rejected(verified.reason)
            is ClosedResult -> return Rejected("deadline")
            is ProofOk -> verified.proof
        }
        return when (val published = writeSnapshot(pointer, record)) {
            is IdleOutcome -> Started(pointer.snapshotId)
            is StaleEpoch2 -> Rejected("stale epoch ${published.current}")
            is PointerMismatch -> Rejected("stale pointer ${published.current}")
            is IoFailure3 -> Rejected(published.reason)
            is CandidateInvalid2 -> Rejected(published.reason)
            is Unspecified -> Rejected("deadline")
            is CleanupPending2 -> CleanupPending(published.attemptId, published.reason)
        }
    }

    /** Ends [attemptId] by the name of its ConsumeState (Consumed, NotConsumed, Indeterminate). */
    suspend fun resolveAttemptState(attemptId: String, disposition: String): SnapshotValue =
        commitSnapshot(attemptId, ConsumeState.valueOf(disposition))

    suspend fun updateNotification() {
        CoreBridge.getEngine().start()
        CoreBridge.updateNotification(
            NotificationParams(
                sharedState.currentProfileName,
                sharedState.stopText,
                sharedState.onlyStatisticsProxy,
            )
        )
    }

    suspend fun abandonAttempt(attempt: StartAttempt, reason: String) {
        val toAbort = mutex.withLock {
            markAbandoned(attempt, reason, true)
        }
        if (toAbort != null) {
            launchAbort(toAbort, "abandon")
        }
    }

    /** Must be called with [mutex] held. */
    suspend fun beginAttempt(): StartPlan {
        val current = currentAttempt
        if (current != null) {
            return when (current.phase) {
                AttemptPhase.Pending -> AwaitAttempt(current)
                AttemptPhase.Committed -> StartReturn(lastRunTime, "committed", null)
                AttemptPhase.Stopping -> StartReturn(0L, "teardown-in-flight", pendingAttempt())
            }
        }
        if (serviceState.value == RunState.START) {
            return StartReturn(lastRunTime, "adopted", null)
        }
        // PENDING with no current attempt means a legacy stop is running, so starting now is
        // refused.
        if (serviceState.value == RunState.PENDING || stopSlot != null) {
            return StartReturn(0L, "legacy-stop-in-flight", null)
        }
        if (pendingHolder != null) {
            return StartReturn(0L, "pending-abort", pendingAttempt())
        }
        // Before the first attempt the remote run time is queried, so an already running service
        // is adopted instead of started again. If it is unavailable, nothing is started and 0 is
        // returned.
        if (!firstSyncDone) {
            CoreBridge.getEngine().start()
            when (val sync = CoreBridge.measureDelay()) {
                is RunTimeKnown -> {
                    firstSyncDone = true
                    emitStartDiag("start:first-sync", mapOf("caller" to "start", "runTime" to sync.value))
                    if (sync.value != 0L) {
                        lastRunTime = sync.value
                        serviceState.value = RunState.START
                        return StartReturn(sync.value, "adopted-on-first-sync", null)
                    }
                }
                is RunTimeUnavailable -> {
                    emitStartDiag("start:first-sync", mapOf("caller" to "start", "unavailable" to sync.reason))
                    return StartReturn(0L, "first-sync-unavailable", null)
                }
            }
        }
        // The serial grows only when an attempt is minted, which lets runLegacyStop tell whether a
        // newer start happened during its stop.
        serialCounter += 1L
        // The id is this process's random prefix plus a counter, for example "<prefix>-3", so ids
        // from different processes do not collide.
        val attempt = StartAttempt("$idPrefix-${attemptCounter.incrementAndGet()}", serialCounter)
        // The job is lazy so it cannot run before currentAttempt is set and the lock is released.
        // start() starts it outside the mutex.
        attempt.job = AppHolder.instance.launch(start = CoroutineStart.LAZY) {
            runStartAttempt(attempt)
        }
        currentAttempt = attempt
        serviceState.value = RunState.PENDING
        return NewAttempt(attempt)
    }

    suspend fun awaitNotificationResult(serial: Long): Boolean {
        // With no permission plugin the start goes ahead as if permission were granted.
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
            // On cancellation the plugin's outstanding request is withdrawn.
            if (!deferred.isCompleted) {
                plugin.cancelNotificationPermission(waiter)
            }
        }
    }

    /** Waits for the start result, abandoning the attempt once the cap passes. */
    suspend fun awaitLaunchTimeout(attempt: StartAttempt): Long {
        // Capped at 45 s. After the cap the attempt is abandoned and the second wait has no cap.
        val result = withTimeoutOrNull(45000L) {
            attempt.result.await()
        }
        if (result != null) {
            return result
        }
        emitStartDiag("start:timeout", mapOf("timeoutMs" to 45000L), attempt.serial)
        abandonAttempt(attempt, "cap")
        return attempt.result.await()
    }

    suspend fun requestVpnConsent(enable: Boolean, serial: Long): Boolean {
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
        // Without VPN mode no consent is needed.
        if (!enable) {
            return true
        }
        // VpnService.prepare returns null when consent is already held. With no plugin no dialog
        // can be shown, so non-null counts as refused.
        val prepared = VpnService.prepare(AppHolder.application!!) == null
        emitStartDiag("prepare:no-plugin-result", mapOf("prepared" to prepared), serial)
        return prepared
    }

    suspend fun commitAttempt(attempt: StartAttempt) {
        emitStartDiag("start:commit-dispatch", mapOf("attemptId" to attempt.attemptId), attempt.serial)
        CoreBridge.getEngine().start()
        val admission = CoreBridge.tryStop(attempt.attemptId)
        emitStartDiag("start:commit-admission", mapOf("admission" to admission.name), attempt.serial)
        if (admission != Admission.Accepted) {
            abandonAttempt(attempt, "commit-admission-${admission.name}")
        }
    }

    suspend fun onRemoteLost(message: String) {
        mutex.withLock {
            // The next start or stop re-queries the remote run time.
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
                current.settle(0L)
                // An undispatched attempt is released locally. A dispatched one is parked with
                // state Need and dropped from currentAttempt, so a later flush or sync sends its
                // abort.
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
            pendingHolder?.state = AbortState.Need
            lastRunTime = 0L
            serviceState.value = RunState.STOP
        }
    }

    suspend fun startService(): ServiceActionResult {
        mutex.withLock {
            // A start is handled only from STOP.
            if (serviceState.value != RunState.STOP) {
                return ServiceActionResult.None
            }
            val plugin = pluginHost?.plugins?.get(ServicePlugin::class.java) as ServicePlugin?
            if (plugin != null) {
                plugin.channel.invokeMethodOnMainThread("start", null)
            }
            // With an engine attached, the UI channel handles the action. Only the headless case
            // asks for the app to be opened.
            if (pluginHost != null) {
                return ServiceActionResult.None
            }
            AppHolder.logDebug("[h0] headless start blocked (directStart=false, configCheck=skipped) -> NOT building VPN")
            return ServiceActionResult.OpenApp
        }
    }

    suspend fun launchService(): Long {
        val plan = mutex.withLock { beginAttempt() }
        return when (plan) {
            is StartReturn -> {
                val runTime = plan.runTime
                if (runTime == 0L) {
                    emitStartDiag("start:return-zero", mapOf("reason" to plan.reason))
                }
                plan.resend?.let { launchAbort(it, "start") }
                runTime
            }
            is AwaitAttempt -> awaitLaunchTimeout(plan.slot)
            is NewAttempt -> {
                val attempt = plan.slot
                emitStartDiag("start:mint", mapOf("attemptId" to attempt.attemptId), attempt.serial)
                attempt.job?.start()
                awaitLaunchTimeout(attempt)
            }
        }
    }

    suspend fun stopAndNotify(): ServiceActionResult {
        mutex.withLock {
            if (serviceState.value == RunState.STOP) {
                // A stop that is still unsynced goes to planStop, which queries the remote side.
                // It is launched because stop() takes this mutex.
                if (!firstSyncDone) {
                    AppHolder.instance.launch { requestStop() }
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
            AppHolder.application!!.showToast(sharedState.stopTip)
            AppHolder.instance.launch { requestStop() }
            return ServiceActionResult.None
        }
    }

    /** Stops and reports whether the stop finished within [timeout] milliseconds. */
    suspend fun awaitWithTimeout(timeout: Long): Boolean {
        // The stop runs in the global scope, so the timeout ends only the wait, not the stop. A
        // null stop() result counts as finished at once.
        val deferred = AppHolder.instance.async {
            requestStop()?.await()
            true
        }
        deferred.invokeOnCompletion { }
        val stopped = withTimeoutOrNull(timeout) {
            deferred.await()
        }
        return stopped ?: false
    }

    suspend fun syncFirstStart() {
        mutex.withLock {
            CoreBridge.getEngine().start()
            pendingAttempt()?.let { launchAbort(it, "sync") }
            // The run-time query is skipped while an attempt, abort or legacy stop is in flight,
            // so its state projection is not overwritten.
            if (currentAttempt != null || pendingHolder != null || stopSlot != null) {
                return@withLock
            }
            when (val sync = CoreBridge.measureDelay()) {
                is RunTimeKnown -> {
                    firstSyncDone = true
                    lastRunTime = sync.value
                    serviceState.value = if (sync.value == 0L) RunState.STOP else RunState.START
                }
                is RunTimeUnavailable -> {
                    AppHolder.logDebug("[start] sync: runTime unavailable (${sync.reason}); projection kept")
                }
            }
        }
    }

    suspend fun dispatchServiceAction(): ServiceActionResult {
        var action: (suspend () -> ServiceActionResult?)? = null
        mutex.withLock {
            action = when (serviceState.value) {
                RunState.PENDING -> ::stopAndNotify
                RunState.START -> ::stopAndNotify
                RunState.STOP -> ::startService
            }
        }
        val handler = action ?: return ServiceActionResult.None
        return handler() ?: ServiceActionResult.None
    }

    suspend fun recordSnapshotFailure(attemptId: String, outcome: SnapshotValue): SnapshotValue {
        val record = discardSnapshot(attemptId)
        AppHolder.logDebug("[w8-snap] finish failed after core consumed ($outcome); journal kept as indeterminate=$record")
        return outcome
    }

    /** Must be called with [mutex] held. */
    @JvmStatic suspend fun retry(): StopPlan {
        val current = currentAttempt
        if (current != null) {
            // An attempt that is already Stopping only gets its parked abort resent. Any other
            // phase, including Committed, is abandoned, because onlyIfPending is false.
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
        when (serviceState.value) {
            // PENDING without a slot has no stop to join.
            RunState.PENDING -> {
                val slot = stopSlot
                if (slot != null) {
                    return JoinStop(slot)
                }
                AppHolder.logDebug("[stop] PENDING without a slot or a stop in flight; nothing to join")
                return NoStop
            }
            RunState.START -> {
                // Moving to PENDING with a slot makes concurrent stops join this one and makes
                // planStart refuse to start.
                serviceState.value = RunState.PENDING
                val slot = CompletableDeferred<Unit>()
                stopSlot = slot
                return LegacyStop(serialCounter, slot)
            }
            RunState.STOP -> {
                if (firstSyncDone) {
                    return NoStop
                }
                CoreBridge.getEngine().start()
                when (val sync = CoreBridge.measureDelay()) {
                    is RunTimeUnavailable -> {
                        emitStartDiag("start:first-sync", mapOf("caller" to "stop", "unavailable" to sync.reason))
                        return NoStop
                    }
                    is RunTimeKnown -> {
                        firstSyncDone = true
                        emitStartDiag("start:first-sync", mapOf("caller" to "stop", "runTime" to sync.value))
                        if (sync.value != 0L) {
                            lastRunTime = sync.value
                            // The remote side reports a run time that was not known locally, so it
                            // is stopped through the legacy path.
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
