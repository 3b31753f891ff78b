package com.mivario.clash.service;

import coroutines.CoroutineBuilders;
import coroutines.DispatcherHolder;
import coroutines.SupervisorJobFactory;
import coroutines.CoroutineScope;

import scope.ScopeHolder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import util.CoroutineScopes;

import context.CoroutineContext;

import service.AppHolder;

import app.service.RemoteBinder;

public final class RemoteService extends Service implements CoroutineScope {
    public static final int instanceIndex = 0;
    /**
     * Scope is created with the instance and backs getCoroutineContext below.
     */
    public final ScopeHolder scope = CoroutineBuilders.createScope(CoroutineScopes.combine(new SupervisorJobFactory(), DispatcherHolder.dispatcher));
    /**
     * One binder per service instance, built at construction.
     */
    public final RemoteBinder binder = new RemoteBinder(this);

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.scope.context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns that same binder, whatever the intent holds.
        return this.binder;
    }

    @Override
    public void onDestroy() {
        AppHolder.logDebug("Remote service destroy");
        super.onDestroy();
    }
}
