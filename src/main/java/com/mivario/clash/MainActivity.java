package com.mivario.clash;

import coroutines.CoroutineBuilders;
import coroutines.DispatcherHolder;
import coroutines.SupervisorJobFactory;
import coroutines.CoroutineScope;

import scope.ScopeHolder;

import util.CoroutineScopes;

import context.CoroutineContext;

import embedding.BaseActivity;

import snapshot.ServiceController;
import snapshot.ReclaimMaintenance;

import service.AppHolder;

public final class MainActivity extends BaseActivity implements CoroutineScope {
    public final ScopeHolder scope =
            CoroutineBuilders.createScope(CoroutineScopes.combine(new SupervisorJobFactory(), DispatcherHolder.dispatcher));

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.scope.context;
    }

    @Override
    public void onDestroy() {
        // Launched in AppHolder.instance, not this activity's scope, so it is not cancelled with
        // the activity; 2 marks this path.
        CoroutineBuilders.launch(AppHolder.instance, null, null, new ReclaimMaintenance(2, null, 2), 3);
        // Static reference dropped so it does not outlive this activity.
        ServiceController.pluginHost = null;
        super.onDestroy();
    }
}
