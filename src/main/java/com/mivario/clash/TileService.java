/*
 * Quick Settings tile that, on click, starts the pending intent for the TOGGLE action and
 * collapses the panel. While the tile is listening it runs a CoroutineBlock in a fresh main-thread
 * scope, which is cancelled when listening stops or starts again.
 */
package com.mivario.clash;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import util.AppUtils;

import tile.CoroutineBlock;

import service.ServiceAction;

public final class TileService extends android.service.quicksettings.TileService {
    public final static int tileIndex = 0;
    public CoroutineScope scope;

    @Override
    public void onClick() {
        super.onClick();
        Intent intentFlag = AppUtils.actionIntent(ServiceAction.TOGGLE);
        PendingIntent intent = AppUtils.pendingIntent(intentFlag);
        // From API 34 startActivityAndCollapse takes a PendingIntent, and the Intent overload is
        // used on older releases.
        if (Build.VERSION.SDK_INT >= 34) {
            startActivityAndCollapse(intent);
        } else {
            startActivityAndCollapse(intentFlag);
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        CoroutineScope current = this.scope;
        // A scope left from an earlier start is cancelled first, so its coroutine does not keep
        // running beside the new one.
        if (current != null) {
            CoroutineScopeKt.cancel(current, null);
        }
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
        this.scope = scope;
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CoroutineBlock(this, 2));
    }

    @Override
    public void onStopListening() {
        CoroutineScope current = this.scope;
        if (current != null) {
            CoroutineScopeKt.cancel(current, null);
        }
        super.onStopListening();
    }
}
