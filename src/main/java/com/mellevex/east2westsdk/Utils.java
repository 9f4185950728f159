package com.mellevex.east2westsdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Utils {

	/**
	 * Reads a whole asset as UTF-8 text, or null when it can't be read.
	 */
	public static String getAssers(Context context, String fileName) {
		try {
			InputStream in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Logger.LOGE("read asset err-" + fileName + " " + e, true);
			return null;
		}
	}

	/**
	 * The store channel, from the manifest's UMENG_CHANNEL meta-data; empty when it has none.
	 */
	public static String getCurrentChannel(Context context) {
		try {
			String channel = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("UMENG_CHANNEL");
			return channel == null ? "" : channel;
		} catch (Exception e) {
			Logger.LOGE("channel err-" + e);
			return "";
		}
	}
}
