package service;

import android.content.Context;
import android.util.Log;

import com.mivario.clash.Application;

import contexts.CoroutineContext;

import coroutines.CoroutineBuilders;
import coroutines.CoroutineScope;
import coroutines.DispatcherHolder;
import coroutines.SupervisorJobFactory;

import helpers.CoroutineScopes;

import scopes.ManagedScope;

public final class AppHolder implements CoroutineScope {
    public static final AppHolder instance = new AppHolder();
    /**
     * This must be assigned before getAppPackageName or Components is used, or those calls throw a
     * NullPointerException.
     */
    public static Application application;
    /**
     * All coroutines launched through this holder share this one scope's context.
     */
    public final ManagedScope scope = CoroutineBuilders.createScope(CoroutineScopes.combine(new SupervisorJobFactory(), DispatcherHolder.dispatcher));

    public static final String getAppPackageName() {
        Context context = application;
        String packageName = context.getPackageName();
        return packageName;
    }

    public static final void logDebug(String text) {
        Log.d("[FlClash]", text);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.scope.context;
    }
}
