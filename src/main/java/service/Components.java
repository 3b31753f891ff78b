package service;

import android.content.ComponentName;

/** Component names of the application's activities. */
public abstract class Components {
    /**
     * These are evaluated when the class loads. AppHolder.application must already be set, or
     * getPackageName throws a NullPointerException.
     */
    public static final ComponentName mainActivity = new ComponentName(AppHolder.getAppPackageName(), "com.mivario.clash.MainActivity");

    public static final ComponentName tempActivity = new ComponentName(AppHolder.getAppPackageName(), "com.mivario.clash.TempActivity");

    static {
        // Built but not kept; still resolves the package name when the class loads.
        new ComponentName(AppHolder.getAppPackageName(), "com.mivario.clash.BroadcastReceiver");
    }
}
