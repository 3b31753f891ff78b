package service;

import android.content.Intent;

import blocks.CoroutineBlock;

import contexts.CoroutineContext;

import coroutines.ChildJob;
import coroutines.CoroutineBuilders;
import coroutines.CoroutineScope;
import coroutines.DeferredJob;
import coroutines.DispatcherHolder;
import coroutines.SupervisorJobFactory;

import flows.MutableStateFlow;
import flows.StateFlows;

import functions.SingleArgLambda;

import helpers.CoroutineScopes;

import lambdas.FunctionReferenceBase;

import scopes.ManagedScope;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProxyController implements CoroutineScope {
    public final AtomicBoolean started;
    public final MutableStateFlow stateFlow;
    public final MutableStateFlow state;
    public final ManagedScope scope;
    public DeferredJob job;
    public final Intent intent;
    public final FunctionReferenceBase owner;
    public final SingleArgLambda callback;

    public ProxyController(Intent intent, SingleArgLambda owner, SingleArgLambda callback) {
        this.scope = CoroutineBuilders.createScope(CoroutineScopes.combine(new SupervisorJobFactory(), DispatcherHolder.dispatcher));
        this.intent = intent;
        this.owner = (FunctionReferenceBase) owner;
        this.callback = callback;
        this.started = new AtomicBoolean(false);
        this.stateFlow = StateFlows.create(null);
        // state and stateFlow are the same flow object.
        this.state = stateFlow;
    }

    public final void start() {
        // Only the caller that flips false to true launches, so repeated or concurrent starts
        // create one job.
        if (started.compareAndSet(false, true)) {
            final ChildJob job2 = job;
            if (job2 != null) {
                // Any leftover job is cancelled first, so at most one job runs.
                job2.cancel(null);
            }
            job = null;
            // The state is cleared before the new run so that stale values are not observed.
            stateFlow.setValue(null);
            job = CoroutineBuilders.launch(this, null, null, new CoroutineBlock(this, null, 13), 3);
        }
    }

    public final void stop() {
        // Only the caller that flips true to false cancels; stop without a prior start is a no-op.
        if (started.compareAndSet(true, false)) {
            final ChildJob runningJob = job;
            if (runningJob != null) {
                runningJob.cancel(null);
            }
            job = null;
            // The state is reset to null after stopping, matching the reset done on start.
            stateFlow.setValue(null);
        }
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return scope.context;
    }
}
