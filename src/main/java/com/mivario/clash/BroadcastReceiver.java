package com.mivario.clash;

import coroutines.CoroutineBuilders;

import android.content.Context;
import android.content.Intent;

import util.AppUtils;

import snapshot.ReclaimMaintenance;

import service.ServiceEvent;
import service.AppHolder;

import checks.Check;

public final class BroadcastReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither event, so nothing is launched.
        String action = intent != null ? intent.getAction() : null;
        if (Check.areEqual(action, AppUtils.actionName(ServiceEvent.SERVICE_CREATED))) {
            AppHolder.logDebug("Receiver service created");
            // Runs in AppHolder.instance so it outlives this receiver call; only the last
            // ReclaimMaintenance argument differs, 0 here.
            CoroutineBuilders.launch(
                    AppHolder.instance,
                    null,
                    null,
                    new ReclaimMaintenance(2, null, 0),
                    3);
            // Stops a created event from also being tested as destroyed.
            return;
        }
        if (Check.areEqual(action, AppUtils.actionName(ServiceEvent.SERVICE_DESTROYED))) {
            AppHolder.logDebug("Receiver service destroyed");
            CoroutineBuilders.launch(
                    AppHolder.instance,
                    null,
                    null,
                    new ReclaimMaintenance(2, null, 1),
                    3);
        }
    }
}
