/*
 * Remote-process side of VpnEngine: onTransact decodes each call through VpnEngine.dispatch and
 * runs it here. Leg calls reduce an event under LegCoordinator.lock and run the result's remaining
 * effects after the lock is released. stop, run-time queries and notification params work on
 * ParamsHolder. Actions, events and the legacy start launch coroutines on the service.
 */
package app.service

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.mivario.clash.core.Core
import com.mivario.clash.service.RemoteService
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock

/** RemoteService's binder: serves VpnEngine to the main process. */
class RemoteBinder(private val service: RemoteService) : Binder(), VpnEngine {
    /**
     * Volatile because setEventListener writes it on a binder thread and emit reads it elsewhere.
     */
    @Volatile
    private var events: UploadTarget? = null

    /**
     * Codes that dispatch does not know fall through to Binder's own handling.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
        VpnEngine.dispatch(this, code, data, reply) || super.onTransact(code, data, reply, flags)

    override fun start(id: String, options: VpnOptions, binder: IBinder, callback: EventSink): Int {
        ParamsHolder.options = options
        val leg = Leg(id, options, binder, callback)
        // A main process already gone opens no leg.
        val valid = runCatching { binder.linkToDeath(leg.deathRecipient, 0) }.isSuccess
        // linkToDeath throws for a binder that is already dead; valid is then false and the reduce
        // decides the Ack.
        val result = synchronized(LegCoordinator.lock) { LegCoordinator.reduce(DispatchReady(id, valid), leg, "prepare") }
        // The death link stays only for an Accepted leg; any other ack unlinks it here, so a
        // rejected leg's recipient never fires.
        if (valid && result.transition.ack != Ack.Accepted) binder.unlinkToDeath(leg.deathRecipient, 0)
        // Effects not marked inLock run here, after the lock is released.
        result.runEffects()
        // The Ack crosses as its ordinal; a null ack becomes Failed, ordinal 1.
        return (result.transition.ack ?: Ack.Failed).ordinal
    }

    override fun abort(id: String, trigger: String) = request(AbortRequest(id), trigger)

    override fun commit(id: String) = request(CommitRequest(id), "commit")

    /** Reduces a request of the main process under the lock, runs its effects after, and answers its Ack. */
    private fun request(event: LegEvent, detail: String): Int {
        val result = synchronized(LegCoordinator.lock) { LegCoordinator.reduce(event, null, detail) }
        result.runEffects()
        return (result.transition.ack ?: Ack.Failed).ordinal
    }

    override fun queryRunTime(callback: VpnCallback) = callback.onResult(runTime())

    override fun updateNotificationParams(params: NotificationParams) {
        ParamsHolder.notificationParams.value = params
    }

    /**
     * runBlocking holds the binder thread until the mutex is free and the teardown is done. The
     * reply carries the value read before the fields are zeroed.
     */
    override fun stop(): Long =
        runBlocking {
            ParamsHolder.mutex.withLock {
                val runTime = runTime()
                ParamsHolder.proxy?.stop()
                ParamsHolder.proxy = null
                ParamsHolder.intent = null
                ParamsHolder.binding?.let {
                    // A leg binding is aborted through LegCoordinator before it is unbound.
                    LegCoordinator.requestAbort("legacy", "legacy-stop", it)
                    it.unbind()
                }
                ParamsHolder.binding = null
                ParamsHolder.boundIntent = null
                ParamsHolder.timestamp = 0L
                ParamsHolder.commitTime = 0L
                runTime
            }
        }

    override fun invokeAction(data: String, callback: ChunkSink) {
        // The core call runs inside the coroutine, so this method returns at once; ChunkDispatcher
        // then hands the answer to callback.
        service.launch { ChunkDispatcher(1, Core.INSTANCE.invokeAction(data), callback).run() }
    }

    override fun setEventListener(listener: UploadTarget?) {
        events = listener
        // A null listener also clears the core's consumer, so events stop reaching emit.
        Core.INSTANCE.events = if (listener == null) null else java.util.function.Consumer(::emit)
    }

    /** Sends a core event to the main process's listener, if one is set. */
    fun emit(event: String) {
        // Read once into a local, so a concurrent clear cannot null it between the check and the
        // use.
        val target = events ?: return
        service.launch { UuidChunkSender(event, target).run() }
    }

    override fun startService(options: VpnOptions, timestamp: Long, callback: VpnCallback) {
        // Options are stored before the start is launched, so they are in place when VpnStarter
        // runs.
        ParamsHolder.options = options
        service.launch { VpnStarter(service, timestamp, callback).run() }
    }

    /** A committed leg's commit time, else the legacy start's. */
    private fun runTime() = ParamsHolder.commitTime.takeIf { it != 0L } ?: ParamsHolder.timestamp
}
