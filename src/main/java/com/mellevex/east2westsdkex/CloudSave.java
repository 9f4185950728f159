package com.mellevex.east2westsdkex;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.mellevex.east2westsdk.Callback;
import com.mellevex.east2westsdk.ConfigParam;
import com.mellevex.east2westsdk.Logger;
import com.mellevex.east2westsdk.Utils;
import com.mellevex.east2westsdk.WrapperApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud saves on the SDK's back end, at ConfigParam's CloudSaveUrl. LoginThird gives a session;
 * Save keeps data by user and name, Load gives it back. The network work runs on a worker thread
 * and each answer reaches its callback on the main thread; -1 stands for no answer.
 */
public class CloudSave {

	private static final int ERROR_NETWORK = -1;

	private static String sSession = "";
	private static Handler sHandler = new Handler(Looper.getMainLooper());

	public static void LoginThird(final String openId, final String appKey, final String third, final String channel,
			final String sign, final Callback.CloudCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentValues content = new ContentValues();
				content.put("openId", openId);
				content.put("appKey", appKey);
				content.put("third", third);
				content.put("channel", channel);
				content.put("sign", sign);
				final JSONObject reply = post("login", content);
				final int code = code(reply);
				if (code == 0) {
					sSession = reply.optString("session");
				}
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onLoginCallback(code, reply == null ? "network error" : reply.optString("msg"));
					}
				});
			}
		}).start();
	}

	public static void Save(final String name, final String version, final String data,
			final Callback.CloudSaveCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentValues content = new ContentValues();
				content.put("session", sSession);
				content.put("name", name);
				content.put("version", version);
				content.put("data", data);
				final int code = code(post("save", content));
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (code == 0) {
							callback.onSaveSuccessful();
						} else {
							callback.onSaveFailed(code);
						}
					}
				});
			}
		}).start();
	}

	public static void Load(final String name, final Callback.CloudLoadCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentValues content = new ContentValues();
				content.put("session", sSession);
				content.put("name", name);
				final JSONObject reply = post("load", content);
				final int code = code(reply);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (code == 0) {
							callback.onLoadSuccessful(reply.optString("data"));
						} else {
							callback.onLoadFailed(code);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The server's JSON answer, or null when there is none or it is not JSON.
	 */
	private static JSONObject post(String path, ContentValues content) {
		String url = ConfigParam.getInstance(WrapperApp.getInstance().mApplication).CloudSaveUrl + path;
		String reply = Utils.httpPost(url, content);
		Logger.LOGD("[CloudSave]" + path + "-" + reply);
		try {
			return reply == null ? null : new JSONObject(reply);
		} catch (JSONException e) {
			Logger.LOGE("[CloudSave]" + path + " err-" + e, true);
			return null;
		}
	}

	private static int code(JSONObject reply) {
		return reply == null ? ERROR_NETWORK : reply.optInt("code", ERROR_NETWORK);
	}
}
