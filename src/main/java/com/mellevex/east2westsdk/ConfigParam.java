package com.mellevex.east2westsdk;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lazy singleton for the SDK's own settings, the "Param" section of the "parameter" asset. The
 * first getInstance call reads the asset; later calls return that same instance.
 */
public class ConfigParam {

	/**
	 * 实例
	 */
	private static ConfigParam sInstance;

	public String TalkingdataAppkey;

	public static ConfigParam getInstance(Activity _activity) {

		if (null == sInstance) {
			sInstance = new ConfigParam(_activity);
		}
		return sInstance;
	}

	/**
	 * 构造方法
	 */
	protected ConfigParam(Activity _activity) {

		// 读取配置文件
		String JSONText = Utils.getAssers(_activity, "parameter");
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
			JSONObject param = objProject.getJSONObject("Param");

			TalkingdataAppkey = param.getString("TalkingdataAppkey");

		} catch (JSONException e) {

			Logger.LOGE("app param error[" + e.toString() + "]\n" + JSONText, true);
			e.printStackTrace();
		}
	}
}
