package app.bridge;

import B7.A_2;
import B7.D_2;
import B7.I_2;
import B7.d0_2;
import B7.i0_2;
import B7.q0_2;
import B7.w_2;

import actions.InvokeActionTask;
import actions.PluginCallTask;

import com.mivario.clash.models.SharedState;

import g4.P7_2;

import snapshot.CoreBridge;
import snapshot.ReclaimMaintenance;
import snapshot.ServiceController;

import tasks.CoroutineBlock;

/**
 * Flutter plugin on the "com.mivario.clash/service" channel. Work it starts runs in scope, whose
 * context m() returns.
 */
public final class ClashServicePlugin implements s6.c_2, w6.n_2, w_2 {
    public final G7.d_2 scope = A_2.b(P7_2.c(new q0_2(), I_2.a));
    public D_2 runJob;
    public w6.p_2 channel;
    public final J7.h_2 buffer;

    public ClashServicePlugin() {
        int i = J7.i_2.a;
        this.buffer = new J7.h_2(10);
    }

    @Override
    public final i7.h_2 m() {
        return this.scope.a;
    }

    @Override
    public final void onAttachedToEngine(s6.b_2 flutterPluginBinding) {
        s7.h_2.e(flutterPluginBinding, "flutterPluginBinding");
        w6.p_2 channelHandle = new w6.p_2(flutterPluginBinding.b, "com.mivario.clash/service");
        this.channel = channelHandle;
        channelHandle.b(this);
        // Any runJob left over from an earlier attach is dealt with before the field is
        // overwritten, so it isn't left untracked.
        i0_2 job = this.runJob;
        if (job != null) {
            job.d(null);
        }
        this.runJob = A_2.n(this, null, null, new CoroutineBlock(this, null, 4), 3);
        // The sink is cleared again on detach, so diagnostics only reach Flutter while the engine
        // is attached.
        ServiceController.diagnosticSink = new DiagPushFunction(2, this, ClashServicePlugin.class, "pushStartDiag", "pushStartDiag(Ljava/lang/String;Ljava/util/Map;)V", 0, 0);
    }

    @Override
    public final void onDetachedFromEngine(s6.b_2 flutterPluginBinding) {
        s7.h_2.e(flutterPluginBinding, "flutterPluginBinding");
        i0_2 job = this.runJob;
        if (job != null) {
            job.d(null);
        }
        // runJob is nulled so a later attach finds nothing left to act on.
        this.runJob = null;
        w6.p_2 channelHandle = this.channel;
        if (channelHandle == null) {
            s7.h_2.h("flutterMethodChannel");
            throw null;
        }
        // Unregistering the handler stops calls reaching this detached instance.
        channelHandle.b(null);
        ServiceController.diagnosticSink = null;
    }

    @Override
    public final void onMethodCall(w6.m_2 call, w6.o_2 result) {
        s7.h_2.e(call, "call");
        String method = call.a;
        if (method != null) {
            switch (method) {
                case "init":
                    // "init" stops the core bridge first. It then launches maintenance and the
                    // call task, and last installs onServiceDisconnected as the engine reference.
                    CoreBridge.stop();
                    A_2.n(this, null, null, new ReclaimMaintenance(2, null, 5), 3);
                    A_2.n(this, null, null, new PluginCallTask(this, (Y5.g_2) result, null, 14), 3);
                    CoreBridge.engineRef = new d0_2(1, this, ClashServicePlugin.class, "onServiceDisconnected", "onServiceDisconnected(Ljava/lang/String;)V", 0, 0, 7);
                    break;
                case "shutdown":
                    CoreBridge.getEngine().stop();
                    ((Y5.g_2) result).success(Boolean.TRUE);
                    break;
                case "getRunTime":
                    A_2.n(this, null, null, new DeadlineState((Y5.g_2) result, null, 0), 3);
                    break;
                case "start":
                    A_2.n(this, null, null, new DeadlineState((Y5.g_2) result, null, 1), 3);
                    break;
                case "syncState":
                    String json = (String) call.b;
                    s7.h_2.b(json);
                    // The syncState payload is JSON for SharedState. It is stored before the task
                    // is launched, so that task sees the new state.
                    Object parsed = new A5.n_2().c(SharedState.class, json);
                    s7.h_2.d(parsed, "fromJson(...)");
                    ServiceController.sharedState = (SharedState) parsed;
                    A_2.n(this, null, null, new FailedState((Y5.g_2) result, null, 1), 3);
                    break;
                case "stop":
                    A_2.n(this, null, null, new FailedState((Y5.g_2) result, null, 0), 3);
                    break;
                case "invokeAction":
                    A_2.n(this, null, null, new InvokeActionTask(call, (Y5.g_2) result, null), 3);
                    break;
                default:
                    ((Y5.g_2) result).notImplemented();
                    break;
            }
            return;
        }
        ((Y5.g_2) result).notImplemented();
    }
}
