/*
 * When invoked, builds a connect task from the stored context, connection and completion scope and
 * posts it to the main looper, so the task always runs on the main thread whatever thread calls
 * invoke.
 */
package service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;

import kotlinx.coroutines.channels.ProducerScope;

import kotlin.jvm.functions.Function0;

import tasks.ConnectTask;

public final class MainThreadPoster implements Function0<Unit> {
    public final Context context;
    public final BindingConnection mainConnection;
    public final ProducerScope completion;

    public MainThreadPoster(Context context, BindingConnection mainConnection, ProducerScope completion) {
        this.context = context;
        this.mainConnection = mainConnection;
        this.completion = completion;
    }

    @Override
    public Unit invoke() {
        final ConnectTask s = new ConnectTask(context, mainConnection, completion);
        // invoke returns right after posting, before the task has run.
        new Handler(Looper.getMainLooper()).post(s);
        return Unit.INSTANCE;
    }
}
