package snapshot;

import android.os.IBinder;

import app.service.AckState;
import app.service.EventSink;
import app.service.VpnEngine;

import com.mivario.clash.service.models.VpnOptions;

import g4.i7_2;

/**
 * Runs vpnEngine.start with the captured profile id, options, binder and callback. $tmp0_rcvr must
 * be a VpnEngine, or n throws ClassCastException.
 */
public final class StartVpnLambda extends k7.h_2 implements r7.p_2 {
    public final Object $tmp0_rcvr;
    public final String vpnProfileId;
    public final VpnOptions vpnOptions;
    public final IBinder $binder$inlined;
    public final EventSink $callback$inlined;

    public StartVpnLambda(Object obj, i7.c_2 continuation, String vpnProfileId, VpnOptions vpnOptions, IBinder binder, EventSink callback) {
        super(2, continuation);
        this.$tmp0_rcvr = obj;
        this.vpnProfileId = vpnProfileId;
        this.vpnOptions = vpnOptions;
        this.$binder$inlined = binder;
        this.$callback$inlined = callback;
    }

    /**
     * obj must be a B7.w_2. A fresh copy is built through l, and that copy runs n.
     */
    @Override
    public final Object k(Object obj, Object continuation) {
        B7.w_2 coroutineScope = (B7.w_2) obj;
        return ((StartVpnLambda) l((i7.c_2) continuation, coroutineScope)).n(e7.k.a);
    }

    /**
     * Copies every captured value into a new instance for the given continuation. The obj argument
     * is not used.
     */
    @Override
    public final i7.c_2 l(i7.c_2 continuation, Object obj) {
        IBinder asBinder = this.$binder$inlined;
        EventSink callback = this.$callback$inlined;
        return new StartVpnLambda(this.$tmp0_rcvr, continuation, this.vpnProfileId, this.vpnOptions, asBinder, callback);
    }

    @Override
    public final Object n(Object obj) {
        i7_2.b(obj);
        VpnEngine vpnEngine = (VpnEngine) this.$tmp0_rcvr;
        l7.a_2 dispatcher = AckState.getEntries();
        IBinder asBinder = this.$binder$inlined;
        EventSink callback = this.$callback$inlined;
        // the engine answers with an ordinal; an unknown one counts as a failure
        AckState ackState = (AckState) f7.i_2.n(dispatcher, vpnEngine.start(this.vpnProfileId, this.vpnOptions, asBinder, callback));
        // A null lookup falls back to AckState.Failed, so n never returns null.
        return ackState == null ? AckState.Failed : ackState;
    }
}
