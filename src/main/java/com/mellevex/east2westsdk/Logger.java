package com.mellevex.east2westsdk;

import android.util.Log;

/**
 * The SDK's log. A line is printed while Const.mIsDebug is on; with the flag set it is printed
 * even when debugging is off.
 */
public class Logger {

	private static final String TAG = "east2west";

	public static void LOGD(String msg) {
		LOGD(msg, false);
	}

	public static void LOGD(String msg, boolean isShow) {
		if (Const.mIsDebug || isShow) {
			Log.d(TAG, msg);
		}
	}

	public static void LOGI(String msg) {
		LOGI(msg, false);
	}

	public static void LOGI(String msg, boolean isShow) {
		if (Const.mIsDebug || isShow) {
			Log.i(TAG, msg);
		}
	}

	public static void LOGE(String msg) {
		LOGE(msg, false);
	}

	public static void LOGE(String msg, boolean isShow) {
		if (Const.mIsDebug || isShow) {
			Log.e(TAG, msg);
		}
	}
}
