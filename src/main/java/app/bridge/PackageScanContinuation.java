/*
 * Saved suspension state for NotificationPlugin.scanPackages, which keeps its package list, a
 * Mutex and the ScanStats logger here between suspension points.
 */
package app.bridge;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import java.util.List;

import kotlinx.coroutines.sync.Mutex;

import scan.ScanStats;

public final class PackageScanContinuation extends ContinuationImpl {
    public final NotificationPlugin scanner;
    public Object result;
    public int labelState;
    public List packages;
    public Mutex handle;
    public ScanStats logger;

    public PackageScanContinuation(NotificationPlugin pluginInstance, ContinuationImpl completion) {
        super(completion);
        this.scanner = pluginInstance;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Stores the resume value, sets the sign bit of labelState and calls scanPackages again
        // with this same object.
        this.labelState |= Integer.MIN_VALUE;
        return NotificationPlugin.scanPackages(this.scanner, this);
    }
}
