/*
 * Proxy turns each method into a blocking transaction with a code from 1 to 9. dispatch maps that
 * code back to the engine method and writes any Int or Long result to the reply. Every call is
 * two-way, including those that answer through a callback, so the caller waits until the remote
 * method returns.
 */
package app.service

import android.os.IBinder
import android.os.Parcel
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions

/**
 * The remote service's binder contract, written once: Proxy writes each call in the main process
 * and dispatch reads it back for RemoteBinder, in the same order. Acks cross as AckState ordinals.
 */
interface VpnEngine {
    /** Opens a leg and prepares it (prepare). */
    fun start(id: String, options: VpnOptions, binder: IBinder, callback: EventSink): Int

    /**
     * Answers an AckState ordinal, as commit does.
     */
    fun abort(id: String, trigger: String): Int

    fun commit(id: String): Int

    /** Answers the run time through callback, 0 while nothing runs. */
    fun queryRunTime(callback: VpnCallback)

    fun updateNotificationParams(params: NotificationParams)

    /** The legacy stop; answers the run time that it ended. */
    fun stop(): Long

    /** Hands an action to the core; its answer comes back in chunks through callback. */
    fun invokeAction(data: String, callback: ChunkSink)

    /** Core events go to listener, null to none. */
    fun setEventListener(listener: UploadTarget?)

    /** The legacy start, answered through callback. */
    fun startService(options: VpnOptions, timestamp: Long, callback: VpnCallback)

    /**
     * Used for every engine binder, even one in this process, because asInterface always wraps.
     */
    class Proxy(private val remote: IBinder) : VpnEngine {
        override fun start(id: String, options: VpnOptions, binder: IBinder, callback: EventSink) =
            call(1, {
                it.writeString(id)
                options.writeToParcel(it, 0)
                it.writeStrongBinder(binder)
                it.writeStrongBinder(callback.asBinder())
            }) { it.readInt() }

        override fun abort(id: String, trigger: String) = call(2, { it.writeString(id); it.writeString(trigger) }) { it.readInt() }

        override fun commit(id: String) = call(3, { it.writeString(id) }) { it.readInt() }

        // Codes 4, 5, 7, 8 and 9 read nothing back; their read lambda is empty and yields Unit.
        override fun queryRunTime(callback: VpnCallback) = call(4, { it.writeStrongBinder(callback.asBinder()) }) {}

        override fun updateNotificationParams(params: NotificationParams) = call(5, { params.writeToParcel(it, 0) }) {}

        override fun stop() = call(6, {}) { it.readLong() }

        override fun invokeAction(data: String, callback: ChunkSink) =
            call(7, { it.writeString(data); it.writeStrongBinder(callback.asBinder()) }) {}

        override fun setEventListener(listener: UploadTarget?) = call(8, { it.writeStrongBinder(listener?.asBinder()) }) {}

        override fun startService(options: VpnOptions, timestamp: Long, callback: VpnCallback) =
            call(9, {
                options.writeToParcel(it, 0)
                it.writeLong(timestamp)
                it.writeStrongBinder(callback.asBinder())
            }) {}

        private inline fun <T> call(code: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                write(data)
                // Flag 0 makes a two-way call, which blocks this thread until the remote's
                // onTransact returns.
                remote.transact(code, data, reply, 0)
                // Turns an exception recorded in the reply back into a thrown one before the
                // result is read.
                reply.readException()
                return read(reply)
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }

    companion object {
        const val DESCRIPTOR = "com.mivario.clash.service.IRemoteInterface"

        @JvmStatic
        fun asInterface(binder: IBinder): VpnEngine = Proxy(binder)

        /** Reads a call that Proxy wrote and runs it on engine; false for a code it does not know. */
        fun dispatch(engine: VpnEngine, code: Int, data: Parcel, reply: Parcel?): Boolean {
            // Checked before enforceInterface, so an unknown code leaves data unread for Binder's
            // own handling.
            if (code !in 1..9) return false
            // Throws SecurityException when the token is not DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR)
            val result: Any =
                when (code) {
                    // Reads follow Proxy.start's write order: id, options, the main process's
                    // binder, then the sink binder.
                    1 -> engine.start(
                        data.readString()!!,
                        VpnOptions.CREATOR.createFromParcel(data),
                        data.readStrongBinder()!!,
                        EventSinkProxy.asInterface(data.readStrongBinder()!!),
                    )
                    2 -> engine.abort(data.readString()!!, data.readString()!!)
                    3 -> engine.commit(data.readString()!!)
                    4 -> engine.queryRunTime(VpnCallback.asInterface(data.readStrongBinder()!!))
                    5 -> engine.updateNotificationParams(NotificationParams.CREATOR.createFromParcel(data))
                    6 -> engine.stop()
                    7 -> engine.invokeAction(data.readString()!!, ChunkSink.asInterface(data.readStrongBinder()!!))
                    // Only this code accepts a null binder, which clears the listener.
                    8 -> engine.setEventListener(data.readStrongBinder()?.let { UploadTarget.asInterface(it) })
                    else -> engine.startService(
                        VpnOptions.CREATOR.createFromParcel(data),
                        data.readLong(),
                        VpnCallback.asInterface(data.readStrongBinder()!!),
                    )
                }
            // Written first because Proxy.call reads the exception header before the result.
            reply?.writeNoException()
            // stop's Long goes out through writeLong and an Ack ordinal through writeInt. Unit
            // from codes 4, 5, 7, 8 and 9 writes nothing after the header.
            when (result) {
                is Int -> reply?.writeInt(result)
                is Long -> reply?.writeLong(result)
            }
            // True tells onTransact the code was handled, so super.onTransact is skipped.
            return true
        }
    }
}
