package com.mellevex.east2westsdk;

import android.content.Context;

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

	public String SKU;
	public String ScreenOrient;
	public String TalkingdataAppkey;
	/**
	 * Where the SKU's remote parameters are fetched from.
	 */
	public String ParamUrl;
	public String E2WSupplementUrl;
	/**
	 * The private half (PKCS#8, base64) of the key that signs order checks.
	 */
	public String E2WSupplementPirvateKey;
	public String E2WExchangeAppid;
	public String E2WExchangeToken;
	public String E2WExchangeUrl;
	/**
	 * Where the test screen posts battle data.
	 */
	public String BattleDataUrl;
	/**
	 * Where cloud saves log in, save and load (the path's base, ending in '/').
	 */
	public String CloudSaveUrl;

	public static ConfigParam getInstance(Context _context) {

		if (null == sInstance) {
			sInstance = new ConfigParam(_context);
		}
		return sInstance;
	}

	/**
	 * 构造方法
	 */
	protected ConfigParam(Context _context) {

		// 读取配置文件
		String JSONText = Utils.getAssers(_context, "parameter");
		if (null == JSONText) {
			Logger.LOGE("Please check the file [parameter]", true);
			return;
		}
		setExternalParam(JSONText);
	}

	protected void setExternalParam(String JSONText) {

		JSONTokener jsonTokener = new JSONTokener(JSONText);

		try {

			// Keys are read in this order. If one is missing, the keys read before it keep their
			// values and the rest stay null.
			JSONObject objProject = (JSONObject) jsonTokener.nextValue();
			JSONObject param = objProject.getJSONObject("Param");

			SKU = param.getString("SKU");
			ScreenOrient = param.getString("ScreenOrient");
			TalkingdataAppkey = param.getString("TalkingdataAppkey");
			ParamUrl = param.getString("ParamUrl");
			E2WSupplementUrl = param.getString("E2WSupplementUrl");
			E2WSupplementPirvateKey = param.getString("E2WSupplementPirvateKey");
			E2WExchangeAppid = param.getString("E2WExchangeAppid");
			E2WExchangeToken = param.getString("E2WExchangeToken");
			E2WExchangeUrl = param.getString("E2WExchangeUrl");
			BattleDataUrl = param.getString("BattleDataUrl");
			CloudSaveUrl = param.getString("CloudSaveUrl");

		} catch (JSONException e) {

			Logger.LOGE("app param error[" + e.toString() + "]\n" + JSONText, true);
			e.printStackTrace();
		}
	}
}
