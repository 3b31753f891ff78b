/*
 * Saved suspension state for NotificationPlugin.processState, holding a boolean flag, a Mutex and
 * the ScanStats logger between suspension points.
 */
package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

import scan.ScanStats;

public final class StateContinuation extends ContinuationImpl {
    public final NotificationPlugin scanner;
    public Object result;
    public int labelState;
    public boolean flag;
    public Mutex handle;
    public ScanStats logger;

    public StateContinuation(NotificationPlugin pluginInstance, ContinuationImpl completion) {
        super(completion);
        this.scanner = pluginInstance;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelState |= Integer.MIN_VALUE;
        // Re-enters processState with null as its first argument and this object as the
        // continuation.
        return this.scanner.processState(null, this);
    }
}
