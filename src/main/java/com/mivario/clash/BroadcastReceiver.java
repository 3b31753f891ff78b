/*
 * Reacts to broadcasts announcing that the service was created or destroyed. Each one is logged
 * and starts a ReclaimMaintenance coroutine in AppHolder.instance, with argument 0 for creation
 * and 1 for destruction; other actions are ignored.
 */
package com.mivario.clash;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import android.content.Context;
import android.content.Intent;

import util.AppUtils;

import snapshot.ReclaimMaintenance;

import service.ServiceEvent;
import service.AppHolder;

public final class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent gives a null action, which areEqual compares without throwing, so it
        // matches neither event string built by AppUtils.
        if (Intrinsics.areEqual(action, AppUtils.actionName(ServiceEvent.SERVICE_CREATED))) {
            AppHolder.logDebug("Receiver service created");
            // launch returns at once and the work runs asynchronously in the AppHolder.instance
            // scope, so onReceive does not wait for it.
            BuildersKt.launch(
                    AppHolder.instance,
                    EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT,
                    new ReclaimMaintenance(0));
            return;
        }
        if (Intrinsics.areEqual(action, AppUtils.actionName(ServiceEvent.SERVICE_DESTROYED))) {
            AppHolder.logDebug("Receiver service destroyed");
            BuildersKt.launch(
                    AppHolder.instance,
                    EmptyCoroutineContext.INSTANCE,
                    CoroutineStart.DEFAULT,
                    new ReclaimMaintenance(1));
        }
    }
}
