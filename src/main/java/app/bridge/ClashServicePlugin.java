/*
 * Bridges the Flutter service channel to the service-control objects. onAttachedToEngine registers
 * this handler, restarts runJob and points ServiceController.diagnosticSink at a DiagPushFunction
 * that reports back over the same channel; onDetachedFromEngine undoes all three. onMethodCall
 * dispatches each incoming call by name, and most cases hand the pending result to a coroutine
 * task launched in scope instead of answering inline. Shared state lives in static fields of
 * CoreBridge and ServiceController, which init, syncState, attach and detach overwrite.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.sync.Semaphore;
import kotlinx.coroutines.sync.SemaphoreKt;

import actions.InvokeActionTask;
import actions.PluginCallTask;

import com.google.gson.Gson;

import com.mivario.clash.models.SharedState;

import snapshot.CoreBridge;
import snapshot.ReclaimMaintenance;
import snapshot.ServiceController;

import tasks.CoroutineBlock;

/**
 * Flutter plugin on the "com.mivario.clash/service" channel. Work it starts runs in scope, whose
 * context getCoroutineContext() returns.
 */
public final class ClashServicePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, CoroutineScope {
    /**
     * SupervisorJob keeps one failed child from cancelling the others or the scope, and
     * Dispatchers.getMain() makes every launch below start on the main thread.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
    /**
     * Job of the CoroutineBlock started on attach; it is null before the first attach and after
     * detach.
     */
    public Job runJob;
    public MethodChannel channel;
    public final Semaphore buffer;

    public ClashServicePlugin() {
        // Counting semaphore with 10 permits, none acquired at construction.
        this.buffer = SemaphoreKt.Semaphore(10, 0);
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return this.scope.getCoroutineContext();
    }

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        MethodChannel channelHandle = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.mivario.clash/service");
        this.channel = channelHandle;
        channelHandle.setMethodCallHandler(this);
        // Without this cancel, a second attach with no detach between would leave the earlier
        // runner job alive beside the new one.
        Job job = this.runJob;
        if (job != null) {
            job.cancel(null);
        }
        this.runJob = BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CoroutineBlock(this, 4));
        // The sink is set after channel is assigned, so a diagnostic pushed through it finds the
        // channel already in place.
        ServiceController.diagnosticSink = new DiagPushFunction(2, this, ClashServicePlugin.class, "pushStartDiag", "pushStartDiag(Ljava/lang/String;Ljava/util/Map;)V", 0, 0);
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        Job job = this.runJob;
        if (job != null) {
            job.cancel(null);
        }
        this.runJob = null;
        MethodChannel channelHandle = this.channel;
        if (channelHandle == null) {
            // Reached only when detach comes before any attach; it throws
            // UninitializedPropertyAccessException rather than a NullPointerException.
            Intrinsics.throwUninitializedPropertyAccessException("flutterMethodChannel");
            throw null;
        }
        channelHandle.setMethodCallHandler(null);
        // Clearing the sink stops ServiceController from pushing diagnostics to a channel whose
        // handler has been removed.
        ServiceController.diagnosticSink = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "init":
                    // CoreBridge.stop runs synchronously before either task is launched.
                    CoreBridge.stop();
                    BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReclaimMaintenance(5));
                    BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PluginCallTask(this, result, 14));
                    // The method reference fits the (String) -> Unit shape, so later engine
                    // disconnects are routed to onServiceDisconnected.
                    CoreBridge.engineRef = this::onServiceDisconnected;
                    break;
                case "shutdown":
                    CoreBridge.getEngine().stop();
                    // Replies true at once after the engine's stop returns; an exception from stop
                    // propagates before any reply is sent.
                    result.success(Boolean.TRUE);
                    break;
                case "getRunTime":
                    // getRunTime and start share DeadlineState, told apart by its second argument
                    // (0 here, 1 for start).
                    BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DeadlineState(result, 0));
                    break;
                case "start":
                    BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DeadlineState(result, 1));
                    break;
                case "syncState":
                    // arguments must be a JSON string: a non-String throws ClassCastException,
                    // null fails checkNotNull, and a null parse result fails the next check, all
                    // before any reply.
                    String json = (String) call.arguments;
                    Intrinsics.checkNotNull(json);
                    Object parsed = new Gson().fromJson(json, SharedState.class);
                    Intrinsics.checkNotNullExpressionValue(parsed, "fromJson(...)");
                    // Stored before FailedState is launched, so that task reads the state just
                    // synced.
                    ServiceController.sharedState = (SharedState) parsed;
                    BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FailedState(result, 1));
                    break;
                case "stop":
                    BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FailedState(result, 0));
                    break;
                case "invokeAction":
                    BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new InvokeActionTask(call, result));
                    break;
                default:
                    result.notImplemented();
                    break;
            }
            return;
        }
        // A call with no method name gets the same notImplemented reply as an unknown name.
        result.notImplemented();
    }

    /** The engine's disconnect callback (a (String) -> Unit reference): the remote service is lost. */
    public final Unit onServiceDisconnected(String message) {
        // Only launches; onRemoteLost runs later in scope, so the callback itself returns
        // immediately.
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> ServiceController.INSTANCE.onRemoteLost(message, continuation));
        return Unit.INSTANCE;
    }
}
