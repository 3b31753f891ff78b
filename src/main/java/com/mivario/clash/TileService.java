package com.mivario.clash;

import coroutines.CoroutineBuilders;
import coroutines.DispatcherHolder;
import coroutines.SupervisorJobFactory;

import scope.ScopeHolder;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import util.CoroutineScopes;
import util.AppUtils;

import tile.CoroutineBlock;

import service.ServiceAction;

public final class TileService extends android.service.quicksettings.TileService {
    public final static int tileIndex = 0;
    public ScopeHolder scope;

    @Override
    public void onClick() {
        super.onClick();
        Intent intentFlag = AppUtils.actionIntent(ServiceAction.TOGGLE);
        PendingIntent intent = AppUtils.pendingIntent(intentFlag);
        // The PendingIntent overload exists only from API 34; older releases accept only the
        // Intent form.
        if (Build.VERSION.SDK_INT >= 34) {
            startActivityAndCollapse(intent);
        } else {
            startActivityAndCollapse(intentFlag);
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Cancel any earlier scope first, so repeated start calls never leave two scopes' work
        // running.
        ScopeHolder current = this.scope;
        if (current != null) {
            CoroutineBuilders.cancel(current);
        }
        // A fresh scope each time, because a cancelled one cannot be reused.
        ScopeHolder scope = CoroutineBuilders.createScope(CoroutineScopes.combine(new SupervisorJobFactory(), DispatcherHolder.dispatcher));
        this.scope = scope;
        CoroutineBuilders.launch(scope, null, null, new CoroutineBlock(this, null, 2), 3);
    }

    @Override
    public void onStopListening() {
        // Work is cancelled while the tile is not listening; the next start replaces this
        // cancelled scope.
        ScopeHolder current = this.scope;
        if (current != null) {
            CoroutineBuilders.cancel(current);
        }
        super.onStopListening();
    }
}
