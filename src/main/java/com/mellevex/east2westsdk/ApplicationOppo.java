/*
 * Starts the GameCenterSDK at application start-up, using the AppSecret from ConfigParamEx, once
 * the base initialisation has run.
 */
package com.mellevex.east2westsdk;

import android.app.Application;
import android.content.Context;

import com.nearme.game.sdk.GameCenterSDK;

public class ApplicationOppo extends BaseApplication {
	@Override
	public void Initialise(Application application) {

		super.Initialise(application);
		GameCenterSDK.init(ConfigParamEx.getInstance(application).AppSecret, application);
	}
		
	@Override
	public void attachBaseContext(Context context) {
		super.attachBaseContext(context);
	}
}
