package service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import base.Unit;

import channels.FailedState;

import functions.NoArgFunction;

import tasks.ConnectTask;

public final class MainThreadPoster implements NoArgFunction {
    public final Context context;
    public final BindingConnection mainConnection;
    public final FailedState completion;

    public MainThreadPoster(Context context, BindingConnection mainConnection, FailedState completion) {
        this.context = context;
        this.mainConnection = mainConnection;
        this.completion = completion;
    }

    @Override
    public Object invoke() {
        final ConnectTask s = new ConnectTask(context, mainConnection, completion);
        // ConnectTask always runs on the main thread. invoke returns before it runs, whatever
        // thread calls it.
        new Handler(Looper.getMainLooper()).post(s);
        return Unit.INSTANCE;
    }
}
