/*
 * Saved suspension state for NotificationPlugin.loadLabels: the plugin, the resume value, a label
 * counter and a ScanStats logger.
 */
package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import scan.ScanStats;

public final class LoadContinuation extends ContinuationImpl {
    public final NotificationPlugin scanner;
    public Object result;
    public int labelState;
    public ScanStats logger;

    public LoadContinuation(NotificationPlugin pluginInstance, ContinuationImpl completion) {
        super(completion);
        this.scanner = pluginInstance;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit set before re-entry marks this call as a resume of the same frame.
        this.labelState |= Integer.MIN_VALUE;
        return NotificationPlugin.loadLabels(this.scanner, this);
    }
}
