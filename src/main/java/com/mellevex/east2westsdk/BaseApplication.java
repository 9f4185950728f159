package com.mellevex.east2westsdk;

import android.app.Application;
import android.content.res.Configuration;

/**
 * The application's hooks, which the app's Application hands on through WrapperApp. A channel
 * overrides them to start its SDK.
 */
public class BaseApplication {

	/**
	 * The app's Application, once Initialise has run.
	 */
	public Application mApplication;

	public void Initialise(Application app) {
		mApplication = app;
		Logger.LOGD(getClass().getSimpleName() + "[Initialise]");
	}

	public void attachBaseContext(Application app) {
		Logger.LOGD(getClass().getSimpleName() + "[attachBaseContext]");
	}

	public void onLowMemory() {
		Logger.LOGD(getClass().getSimpleName() + "[onLowMemory]");
	}

	public void onTrimMemory(int level) {
		Logger.LOGD(getClass().getSimpleName() + "[onTrimMemory]" + level);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Logger.LOGD(getClass().getSimpleName() + "[onConfigurationChanged]");
	}
}
