/*
 * Publishes the application instance to AppHolder as soon as its base context is attached, before
 * onCreate.
 */
package com.mivario.clash;

import android.content.Context;

import service.AppHolder;

public final class Application extends android.app.Application {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppHolder.application = this;
    }
}
