/*
 * Bridges the host application's lifecycle into the Meizu game SDK: each override runs the
 * BaseApplication handler first, then the matching MzPluginConfig call. Initialise passes the
 * AppId and APPKey read through ConfigParamEx to MzGameCenterPlatform.init.
 */
package com.mellevex.east2westsdk;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.meizu.gamesdk.offline.core.MzPluginConfig;

public class ApplicationMeizu extends BaseApplication {
	
	@Override
	public void Initialise(Application app) {

		super.Initialise(app);
		Log.e("east2west", "AppId:"+ConfigParamEx.getInstance(app).AppId);
		Log.e("east2west", "APPKey:"+ConfigParamEx.getInstance(app).APPKey);
		Log.e("east2west", "application:"+app);
		// ConfigParamEx caches its first instance, so these reads parse the parameter asset at
		// most once; if that asset was missing, both values passed here are null.
		MzGameCenterPlatform.init(app, 
				ConfigParamEx.getInstance(app).AppId,
				ConfigParamEx.getInstance(app).APPKey);
	}
	
	@Override
	public void attachBaseContext(Application app){
		super.attachBaseContext(app);
		Log.e("east2west", "app:"+app);
		MzPluginConfig.attachBaseContext( app );
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
	    MzPluginConfig.onLowMemory();
	}
	
	@Override
	public void onTrimMemory(int level){
		super.onTrimMemory(level);
		MzPluginConfig.onTrimMemory(level);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		MzPluginConfig.onConfigurationChanged(newConfig);
	}
}
