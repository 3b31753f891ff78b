/*
 * The vocabulary of the leg state machine. CacheEntry carries a leg's inputs and LegState its
 * phase. LegEvent is what LegCoordinator.reduce takes, LegEffect the side effects it asks for, and
 * Transition the new state plus the Ack to answer. Reply is a service's answer to prepare, commit
 * or abort.
 */
package app.service

import android.os.IBinder
import com.mivario.clash.service.models.VpnOptions
import common.ServiceBinding
import kotlinx.coroutines.Job

typealias Ack = AckState
typealias LegResult = Outcome

/** One prepare/commit/abort leg of a start attempt; binder is the main process's, linked for its death. */
class CacheEntry(
    @JvmField val legId: String,
    val options: VpnOptions,
    val binder: IBinder,
    val sink: EventSink,
) {
    var binding: ServiceBinding? = null
    var prepareJob: Job? = null
    /**
     * Dispatches UnlinkEvent for this leg when the main process's binder dies; RemoteBinder.start
     * links it.
     */
    val deathRecipient = IBinder.DeathRecipient { LegCoordinator.dispatch(UnlinkEvent(legId), "main-process-died") }
}
typealias Leg = CacheEntry

enum class LegPhase { Preparing, Ready, SettlingCommit, Committed, SettlingAbort }

data class LegState(
    val legId: String,
    val phase: LegPhase,
    val abortRequested: Boolean,
    val runtimeReachable: Boolean,
)

sealed class LegEvent(val legId: String)
class DispatchReady(legId: String, val valid: Boolean) : LegEvent(legId)
class PrepareSucceeded(legId: String) : LegEvent(legId)
class PrepareFailed(legId: String, val result: LegResult) : LegEvent(legId)
class CommitRequest(legId: String) : LegEvent(legId)
class AbortRequest(legId: String) : LegEvent(legId)
class ICommitRequest(legId: String) : LegEvent(legId)
class ReadyTimeout(legId: String) : LegEvent(legId)
class UnlinkEvent(legId: String) : LegEvent(legId)
class CommitOutcome(legId: String, val ok: Boolean) : LegEvent(legId)
class AbortOutcome(legId: String, val proven: Boolean) : LegEvent(legId)

/** Effects with inLock run inside the reduce; the others run from ReduceResult.runEffects after it. */
sealed class LegEffect(val inLock: Boolean) {
    /**
     * simpleName gives the bare name for logs, such as StartPrepare.
     */
    override fun toString(): String = javaClass.simpleName
}
object StartPrepare : LegEffect(true)
object StartCommit : LegEffect(true)
object MarkCommitTime : LegEffect(true)
object ClearCommitTime : LegEffect(true)
object UnlinkDeath : LegEffect(true)
object LegOpened : LegEffect(false)
object StartAbort : LegEffect(false)
object CommitAccepted : LegEffect(false)
object RetryAbort : LegEffect(false)
object ReleaseBinding : LegEffect(false)
class EventKind(@JvmField val code: LegResult) : LegEffect(false)
typealias PrepareReply = EventKind
class EventRecord(@JvmField val flag: Boolean, @JvmField val kind: LegResult) : LegEffect(false)
typealias Settled = EventRecord

/**
 * A null ack is answered as Failed by RemoteBinder's start and request.
 */
class Transition(
    val state: LegState?,
    val ack: Ack? = null,
    val effects: List<LegEffect> = emptyList(),
)

/** A service's answer to prepare, commit or abort. */
sealed class Reply
object ReplyOk : Reply() {
    /**
     * Without this override an object prints its class name with a hash code.
     */
    override fun toString() = "ReplyOk"
}
data class ReplyFailed(val message: String) : Reply()
data class ReplyIndeterminate(val message: String) : Reply()
