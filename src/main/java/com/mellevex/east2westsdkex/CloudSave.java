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

	public static void LoginThird(String openId, String appKey, String third, String channel, String sign,
			final Callback.CloudCallback callback) {
		ContentValues content = new ContentValues();
		content.put("openId", openId);
		content.put("appKey", appKey);
		content.put("third", third);
		content.put("channel", channel);
		content.put("sign", sign);
		request("login", content, new Answer() {
			@Override
			public void on(int code, JSONObject reply) {
				if (code == 0) {
					sSession = reply.optString("session");
				}
				callback.onLoginCallback(code, reply == null ? "network error" : reply.optString("msg"));
			}
		});
	}

	public static void Save(String name, String version, String data, final Callback.CloudSaveCallback callback) {
		ContentValues content = new ContentValues();
		content.put("session", sSession);
		content.put("name", name);
		content.put("version", version);
		content.put("data", data);
		request("save", content, new Answer() {
			@Override
			public void on(int code, JSONObject reply) {
				if (code == 0) {
					callback.onSaveSuccessful();
				} else {
					callback.onSaveFailed(code);
				}
			}
		});
	}

	public static void Load(String name, final Callback.CloudLoadCallback callback) {
		ContentValues content = new ContentValues();
		content.put("session", sSession);
		content.put("name", name);
		request("load", content, new Answer() {
			@Override
			public void on(int code, JSONObject reply) {
				if (code == 0) {
					callback.onLoadSuccessful(reply.optString("data"));
				} else {
					callback.onLoadFailed(code);
				}
			}
		});
	}

	private interface Answer {
		void on(int code, JSONObject reply);
	}

	/**
	 * Posts on a worker thread and hands the server's code and answer to the main thread.
	 */
	private static void request(final String path, final ContentValues content, final Answer answer) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject reply = post(path, content);
				final int code = reply == null ? ERROR_NETWORK : reply.optInt("code", ERROR_NETWORK);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						answer.on(code, reply);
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
}
