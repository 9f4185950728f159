/*
 * Loads the Meizhu section of the JSON asset named parameter into four public strings, once per
 * process. Both getInstance overloads share sInstance, so whichever is called first builds it and
 * the other returns that same object. When the asset is absent or a key is missing, the fields
 * left unset stay null and no exception reaches the caller.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConfigParamEx {
	
	/**
	 * 实例
	 */
	private static ConfigParamEx sInstance;

	public String AppId;
	public String APPKey;
	public String APPSecret;
	public String PayCheckURL;
	
	public static ConfigParamEx getInstance(Activity _activity) {


		if (null == sInstance) {
			sInstance = new ConfigParamEx(_activity);

		}
		return sInstance;
	}
	public static ConfigParamEx getInstance(Application _app) {


		if (null == sInstance) {
			sInstance = new ConfigParamEx(_app);

		}
		return sInstance;
	}
	/**
	 * 构造方法
	 */
	protected ConfigParamEx(Activity _activity) {
		
		// 读取配置文件
		String JSONText = Utils.getAssers(_activity, "parameter");
		if (null == JSONText) {
			Logger.LOGE("Please check the file [parameter]", true);
			return;
		}
		setExternalParam(JSONText);
	}

	protected ConfigParamEx(Application _app) {
		
		// 读取配置文件
		String JSONText = Utils.getAssers(_app, "parameter");
		if (null == JSONText) {
			Logger.LOGE("Please check the file [parameter]", true);
			return;
		}
		setExternalParam(JSONText);
	}
	protected void setExternalParam(String JSONText) {

		JSONTokener jsonTokener = new JSONTokener(JSONText);
		
		try {
			
			JSONObject objProject = (JSONObject) jsonTokener.nextValue();
			// Keys are read in order, so a JSONException on one leaves it and every later field
			// null while the earlier ones keep their values.
			JSONObject objMeizhu = objProject.getJSONObject("Meizhu");
			
			AppId = objMeizhu.getString("AppId");
			APPKey = objMeizhu.getString("APPKey");
			APPSecret = objMeizhu.getString("APPSecret");
			PayCheckURL = objMeizhu.getString("CheckPayURL");

		} catch (JSONException e) {
			
			Logger.LOGE("app param error[" + e.toString() + "]\n" + JSONText, true);
			e.printStackTrace();
		}
	}


}
