/*
 * Binder interfaces for the remote's callbacks, written by hand. Each has a Proxy that sends
 * one-way parcels through sendOneWay and an asInterface that prefers the binder's local object.
 * ChunkCallback is the receiving end of an ack: its code-1 transaction resumes the continuation it
 * was built with. AckProxy is the sending end and sends to whatever binder is in remote.
 */
package app.service

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// The remote's callbacks into the main process. Each is one-way code 1 in the format that the
// main process's stub reads (snapshot.ResultBinderStub, CallbackBinderStub, EventBinder,
// AttemptAckStub); a binder of this process is used directly through its local interface.

internal inline fun IBinder.sendOneWay(descriptor: String, code: Int, write: (Parcel) -> Unit) {
    // Taken from the parcel pool; the finally returns it even when transact throws.
    val data = Parcel.obtain()
    try {
        // The receiver checks this token with enforceInterface.
        data.writeInterfaceToken(descriptor)
        write(data)
        // FLAG_ONEWAY with no reply parcel, so the caller does not wait for the receiver and gets
        // no result or exception back.
        transact(code, data, null, IBinder.FLAG_ONEWAY)
    } finally {
        data.recycle()
    }
}

/** IAckInterface: the receiver holds a chunk. */
interface AckInterface : IInterface {
    @Throws(RemoteException::class)
    fun ack()

    companion object {
        const val DESCRIPTOR = "com.mivario.clash.service.IAckInterface"
    }
}

/**
 * The remote field must be set before ack is called; with null, the !! throws
 * NullPointerException.
 */
class AckProxy : AckInterface {
    @JvmField
    var remote: IBinder? = null

    /**
     * Returns null until remote is set.
     */
    override fun asBinder() = remote

    override fun ack() = remote!!.sendOneWay(AckInterface.DESCRIPTOR, 1) {}
}

/** Resumes the sender of a chunk once the receiver acknowledges it. */
class ChunkCallback(private val cont: Continuation<Unit>, kind: Int) : Binder(), AckInterface {
    init {
        // attachInterface makes queryLocalInterface return this object, so a caller in the same
        // process calls ack directly without a parcel.
        attachInterface(this, AckInterface.DESCRIPTOR)
    }

    override fun asBinder() = this

    /**
     * A continuation can be resumed only once, so a second ack to the same ChunkCallback throws
     * IllegalStateException.
     */
    override fun ack() = cont.resume(Unit)

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Any other code, such as the interface-descriptor query, goes to Binder's default
        // handling.
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(AckInterface.DESCRIPTOR)
        ack()
        return true
    }
}

/** ICallbackInterface: chunks of one reply (bytes, last flag, ack binder). */
interface ChunkSink : IInterface {
    @Throws(RemoteException::class)
    fun deliver(data: ByteArray?, last: Boolean, ack: AckInterface?)

    fun sendChunk(data: ByteArray?, last: Boolean, ack: AckInterface?) = deliver(data, last, ack)

    class Proxy(private val remote: IBinder) : ChunkSink {
        override fun asBinder() = remote

        // Field order is bytes, then last as 1 or 0, then the ack binder; the reading stub must
        // read them in this order.
        override fun deliver(data: ByteArray?, last: Boolean, ack: AckInterface?) =
            remote.sendOneWay(DESCRIPTOR, 1) {
                it.writeByteArray(data)
                it.writeInt(if (last) 1 else 0)
                // A null ack writes a null binder, so the receiver has nothing to acknowledge
                // through.
                it.writeStrongBinder(ack?.asBinder())
            }
    }

    companion object {
        const val DESCRIPTOR = "com.mivario.clash.service.ICallbackInterface"

        /**
         * A binder of this process with the interface attached is used directly; any other binder
         * is wrapped in a Proxy that parcels each call.
         */
        fun asInterface(b: IBinder) = b.queryLocalInterface(DESCRIPTOR) as? ChunkSink ?: Proxy(b)
    }
}

/** IEventInterface: chunks of events, each event under its own id (id, bytes, last flag, ack binder). */
interface UploadTarget : IInterface {
    @Throws(RemoteException::class)
    fun deliver(id: String, payload: ByteArray?, last: Boolean, ack: AckInterface?)

    fun sendChunk(id: String, payload: ByteArray?, last: Boolean, ack: AckInterface?) = deliver(id, payload, last, ack)

    class Proxy(private val remote: IBinder) : UploadTarget {
        override fun asBinder() = remote

        override fun deliver(id: String, payload: ByteArray?, last: Boolean, ack: AckInterface?) =
            remote.sendOneWay(DESCRIPTOR, 1) {
                it.writeString(id)
                it.writeByteArray(payload)
                it.writeInt(if (last) 1 else 0)
                it.writeStrongBinder(ack?.asBinder())
            }
    }

    companion object {
        const val DESCRIPTOR = "com.mivario.clash.service.IEventInterface"

        fun asInterface(b: IBinder) = b.queryLocalInterface(DESCRIPTOR) as? UploadTarget ?: Proxy(b)
    }
}

/** IResultInterface: one long, the run time. */
interface VpnCallback : IInterface {
    fun onResult(result: Long)

    fun onStarted(result: Long) = onResult(result)

    class Proxy(private val remote: IBinder) : VpnCallback {
        override fun asBinder() = remote

        // Writes only the long; being one-way, onResult returns before the receiver runs.
        override fun onResult(result: Long) = remote.sendOneWay(DESCRIPTOR, 1) { it.writeLong(result) }
    }

    companion object {
        const val DESCRIPTOR = "com.mivario.clash.service.IResultInterface"

        fun asInterface(b: IBinder) = b.queryLocalInterface(DESCRIPTOR) as? VpnCallback ?: Proxy(b)
    }
}

/** IAttemptAckInterface: code 1 (id, outcome, reason) ends a prepare, code 2 (id, committed, outcome, reason) a settle. */
class EventSinkProxy(private val remote: IBinder) : EventSink {
    override fun asBinder() = remote

    /**
     * attemptId is written before errorId, the reverse of the parameter order, to match the
     * receiver's field order.
     */
    override fun reportAttemptFailure(errorId: Int, attemptId: String, reason: String) =
        remote.sendOneWay(EventSink.DESCRIPTOR, 1) {
            it.writeString(attemptId)
            it.writeInt(errorId)
            it.writeString(reason)
        }

    override fun reportAttempt(outcomeId: Int, attemptId: String, reason: String, fromSession: Boolean) =
        remote.sendOneWay(EventSink.DESCRIPTOR, 2) {
            it.writeString(attemptId)
            it.writeInt(if (fromSession) 1 else 0)
            it.writeInt(outcomeId)
            it.writeString(reason)
        }

    companion object {
        fun asInterface(b: IBinder) = b.queryLocalInterface(EventSink.DESCRIPTOR) as? EventSink ?: EventSinkProxy(b)
    }
}
