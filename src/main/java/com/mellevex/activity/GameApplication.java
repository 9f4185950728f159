/*
 * Forwards each Application lifecycle hook to the WrapperApp singleton after the framework's own
 * handling has run.
 */
package com.mellevex.activity;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.mellevex.east2westsdk.WrapperApp;

/**
 * The app's Application: hands each of its hooks to the channel's application hooks.
 */
public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Android calls attachBaseContext before onCreate, so the channel sees attachBaseContext
        // before Initialise; super runs first so that this application's context is set when it is
        // passed on.
        WrapperApp.getInstance().attachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WrapperApp.getInstance().Initialise(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        WrapperApp.getInstance().onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        WrapperApp.getInstance().onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WrapperApp.getInstance().onConfigurationChanged(newConfig);
    }
}
