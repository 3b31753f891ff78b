/*
 * Bound service that hands clients a RemoteBinder created with this service and runs coroutines in
 * its own supervisor scope on the main dispatcher, cancelled in onDestroy.
 * handleServiceDisconnected logs the reason and resets the ParamsHolder timestamp to zero.
 */
package com.mivario.clash.service;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import kotlin.coroutines.CoroutineContext;

import service.AppHolder;

import app.service.ParamsHolder;
import app.service.RemoteBinder;

public final class RemoteService extends Service implements CoroutineScope {
    public static final int instanceIndex = 0;
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
    public final RemoteBinder binder = new RemoteBinder(this);

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.scope.getCoroutineContext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance, created once with the service.
        return this.binder;
    }

    /** The legacy start's service went away: it no longer runs. */
    public void handleServiceDisconnected(String message) {
        AppHolder.logDebug("Service disconnected: " + message);
        ParamsHolder.INSTANCE.setTimestamp(0L);
    }

    @Override
    public void onDestroy() {
        AppHolder.logDebug("Remote service destroy");
        // Cancelling the scope before super.onDestroy stops its coroutines together with the
        // service.
        CoroutineScopeKt.cancel(this.scope, null);
        super.onDestroy();
    }
}
