/*
 * Hosts the Flutter UI, registers three plugins on the engine and exposes the engine through
 * ServiceController.pluginHost while the activity lives. Its own coroutine context is a supervisor
 * job on the main dispatcher. On destroy it launches ReclaimMaintenance(2) in AppHolder.instance
 * and clears pluginHost before the framework teardown.
 */
package com.mivario.clash;

import app.bridge.ClashServicePlugin;
import app.bridge.NotificationPlugin;
import app.bridge.TilePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import snapshot.ServiceController;
import snapshot.ReclaimMaintenance;

import service.AppHolder;

public final class MainActivity extends FlutterActivity implements CoroutineScope {
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling its siblings in this scope.
     */
    public final CoroutineScope scope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.scope.getCoroutineContext();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // The plugins are found by class on pluginHost, so it is set once they are added.
        flutterEngine.getPlugins().add(new ClashServicePlugin());
        flutterEngine.getPlugins().add(new TilePlugin());
        flutterEngine.getPlugins().add(new NotificationPlugin());
        ServiceController.pluginHost = flutterEngine;
    }

    @Override
    public void onDestroy() {
        // The maintenance runs in AppHolder.instance rather than this activity's scope, so it is
        // not tied to the activity's lifetime.
        BuildersKt.launch(AppHolder.instance, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ReclaimMaintenance(2));
        // Cleared so no later reader of pluginHost gets the engine of this destroyed activity.
        ServiceController.pluginHost = null;
        super.onDestroy();
    }
}
