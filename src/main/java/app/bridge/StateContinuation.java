package app.bridge;

import scan.ScanStats;

public final class StateContinuation extends k7.c_2 {
    public final NotificationPlugin scanner;
    public Object result;
    public int labelState;
    public boolean flag;
    public J7.c_2 handle;
    public ScanStats logger;

    public StateContinuation(NotificationPlugin pluginInstance, k7.c_2 completion) {
        super(completion);
        this.scanner = pluginInstance;
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.labelState |= Integer.MIN_VALUE;
        // Resumes by calling processState with null first and this object second. The saved flag,
        // handle and logger travel inside this object.
        return this.scanner.processState(null, this);
    }
}
