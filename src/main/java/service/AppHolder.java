/*
 * Holds a process-wide singleton that serves as a coroutine scope on the main dispatcher, plus a
 * static application reference used to read the package name; debug text is logged under a fixed
 * tag.
 */
package service;

import android.content.Context;
import android.util.Log;

import com.mivario.clash.Application;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class AppHolder implements CoroutineScope {
    public static final AppHolder instance = new AppHolder();
    public static Application application;
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));

    public static final String getAppPackageName() {
        // application must be assigned before this runs, or getPackageName throws
        // NullPointerException.
        Context context = application;
        String packageName = context.getPackageName();
        return packageName;
    }

    public static final void logDebug(String text) {
        Log.d("[FlClash]", text);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.scope.getCoroutineContext();
    }
}
