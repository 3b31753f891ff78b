/*
 * Runs one coroutine job at a time on the main dispatcher and exposes a state flow of a binder and
 * message pair. start and stop flip an atomic flag so repeated calls do nothing; each real
 * transition cancels any running job and resets the state to null, and start then launches a fresh
 * block. awaitEngine hands out a block that waits on that same state.
 */
package service;

import android.content.Intent;
import android.os.IBinder;

import blocks.CoroutineBlock;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProxyController implements CoroutineScope {
    /**
     * Only the call that actually flips this flag does any work in start or stop.
     */
    public final AtomicBoolean started;
    public final MutableStateFlow stateFlow;
    /**
     * The same object as stateFlow, exposed with its element type.
     */
    public final MutableStateFlow<Pair<IBinder, String>> state;
    public final CoroutineScope scope;
    public Job job;
    public final Intent intent;
    public final FunctionReferenceImpl owner;
    public final Function1<IBinder, Unit> callback;

    public ProxyController(Intent intent, Function1<String, Unit> owner, Function1<IBinder, Unit> callback) {
        // SupervisorJob keeps a failing child from cancelling the whole scope.
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
        this.intent = intent;
        this.owner = (FunctionReferenceImpl) owner;
        this.callback = callback;
        this.started = new AtomicBoolean(false);
        this.stateFlow = StateFlowKt.MutableStateFlow(null);
        this.state = stateFlow;
    }

    public final void start() {
        // A second start before stop finds the flag already true and returns without launching.
        if (started.compareAndSet(false, true)) {
            final Job job2 = job;
            if (job2 != null) {
                // Cancelling a leftover job first keeps two jobs from running at once.
                job2.cancel(null);
            }
            job = null;
            // Clearing the state before launching keeps the previous run's value from remaining
            // visible to waiters.
            stateFlow.setValue(null);
            job = BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CoroutineBlock(this, 13));
        }
    }

    public final void stop() {
        if (started.compareAndSet(true, false)) {
            final Job runningJob = job;
            if (runningJob != null) {
                runningJob.cancel(null);
            }
            job = null;
            // The null state after stopping shows that no remote is held.
            stateFlow.setValue(null);
        }
    }

    /** A block that, invoked, suspends until the state holds the bound remote. */
    public final CoroutineBlock awaitEngine() {
        return new CoroutineBlock(this, 14);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return scope.getCoroutineContext();
    }
}
