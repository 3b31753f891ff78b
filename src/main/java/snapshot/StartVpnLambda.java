/*
 * A suspend lambda that starts the VPN through an engine and reports the outcome as an AckState.
 * It captures the engine, a profile id, options, a binder and an event sink. invoke builds a fresh
 * copy via create and runs it, and invokeSuspend calls start once and maps its int answer to an
 * AckState entry.
 */
package snapshot;

import android.os.IBinder;

import app.service.AckState;
import app.service.EventSink;
import app.service.VpnEngine;

import com.mivario.clash.service.models.VpnOptions;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class StartVpnLambda extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * This is cast to VpnEngine in invokeSuspend, so any other type throws ClassCastException
     * there.
     */
    public final Object $tmp0_rcvr;
    public final String vpnProfileId;
    public final VpnOptions vpnOptions;
    public final IBinder $binder$inlined;
    public final EventSink $callback$inlined;

    public StartVpnLambda(Object obj, Continuation continuation, String vpnProfileId, VpnOptions vpnOptions, IBinder binder, EventSink callback) {
        // Arity 2 matches the scope and the continuation that invoke receives.
        super(2, continuation);
        this.$tmp0_rcvr = obj;
        this.vpnProfileId = vpnProfileId;
        this.vpnOptions = vpnOptions;
        this.$binder$inlined = binder;
        this.$callback$inlined = callback;
    }

    /**
     * obj must be a CoroutineScope. A fresh copy is built through create, and that copy runs invokeSuspend.
     */
    @Override
    public final Object invoke(Object obj, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        return ((StartVpnLambda) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        IBinder asBinder = this.$binder$inlined;
        EventSink callback = this.$callback$inlined;
        // Every captured value is passed on unchanged; only the continuation is new.
        return new StartVpnLambda(this.$tmp0_rcvr, continuation, this.vpnProfileId, this.vpnOptions, asBinder, callback);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed Result passed in is rethrown here, before the engine is called.
        ResultKt.throwOnFailure(obj);
        VpnEngine vpnEngine = (VpnEngine) this.$tmp0_rcvr;
        EnumEntries dispatcher = AckState.getEntries();
        IBinder asBinder = this.$binder$inlined;
        EventSink callback = this.$callback$inlined;
        // the engine answers with an ordinal; an unknown one counts as a failure
        AckState ackState = (AckState) CollectionsKt.getOrNull(dispatcher, vpnEngine.start(this.vpnProfileId, this.vpnOptions, asBinder, callback));
        return ackState == null ? AckState.Failed : ackState;
    }
}
