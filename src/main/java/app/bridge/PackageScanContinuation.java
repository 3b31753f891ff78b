package app.bridge;

import java.util.List;

import scan.ScanStats;

public final class PackageScanContinuation extends k7.c_2 {
    public final NotificationPlugin scanner;
    public Object result;
    public int labelState;
    public List packages;
    public J7.c_2 handle;
    public ScanStats logger;

    public PackageScanContinuation(NotificationPlugin pluginInstance, k7.c_2 completion) {
        super(completion);
        this.scanner = pluginInstance;
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        // The sign bit of labelState is raised on every resume. scanPackages is then re-entered
        // with this same object, so packages, handle and logger saved here are what it continues
        // with.
        this.labelState |= Integer.MIN_VALUE;
        return NotificationPlugin.scanPackages(this.scanner, this);
    }
}
