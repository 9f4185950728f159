/*
 * Lazily builds one shared holder of ad settings, read from the "OppoAD" object in the JSON asset
 * "parameter". Both getInstance overloads fill the same static, so the first call decides which
 * context is used, and later calls return that instance unchanged. If the asset cannot be read or
 * parsed, the instance is still cached with null fields.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigParamAD {
	private static ConfigParamAD sInstance = null;	
	public String AppID;
	public String InterstitialNumber;
	public String RewardVideoNumber;
	public String BannerNumber;
	
	public static ConfigParamAD getInstance(Activity activity)
	{
		if(sInstance == null)
		{
			sInstance = new ConfigParamAD(activity);
		}
		return sInstance;
	}
	
	public static ConfigParamAD getInstance(Application application)
	{
		if(sInstance == null)
		{
			sInstance = new ConfigParamAD(application);
		}
		return sInstance;
	}
	
	protected ConfigParamAD(Activity activity)
	{
		String JSONText = Utils.getAssers(activity, "parameter");
		// A null read leaves all four fields null, and the instance stays cached, so later calls
		// do not retry.
		if(JSONText == null)
		{
			Logger.LOGE("Please check the file [parameter]", true);
			return;
		}
		setExternalParam(JSONText);
	}

	protected ConfigParamAD(Application application)
	{
		String JSONText = Utils.getAssers(application, "parameter");
		if(JSONText == null)
		{
			Logger.LOGE("Please check the file [parameter]", true);
			return;
		}
		setExternalParam(JSONText);
	}
	
	protected void setExternalParam(String JSONText)
	{
		// The first top-level value is cast to JSONObject; a missing key throws and stops the
		// reads, e.g. an absent "RewardVideoNumber" leaves AppID and InterstitialNumber set, while
		// RewardVideoNumber and BannerNumber stay null.
		JSONTokener jsonTokener	= new JSONTokener(JSONText);
		try {
			JSONObject objProject 	= (JSONObject) jsonTokener.nextValue();
			
			JSONObject objOppo	= objProject.getJSONObject("OppoAD");
        	AppID = objOppo.getString("AppID");
        	InterstitialNumber = objOppo.getString("InterstitialNumber");
        	RewardVideoNumber = objOppo.getString("RewardVideoNumber");
        	BannerNumber = objOppo.getString("BannerNumber");
        	
		} catch (JSONException e) {
			Logger.LOGE("app param error[" + e.toString() + "]\n" + JSONText, true);
			e.printStackTrace();
		}
	}
}
