package com.mellevex.east2westsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's store. getInstance opens a named store; the static calls that follow read and write
 * the store opened last.
 */
public class SharedPreferencesUtil {

	private static SharedPreferencesUtil sInstance;
	private static SharedPreferences sPreferences;

	public static SharedPreferencesUtil getInstance(Context context, String name) {
		sPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		if (null == sInstance) {
			sInstance = new SharedPreferencesUtil();
		}
		return sInstance;
	}

	/**
	 * Stores a String, Integer, Boolean, Long or Float under the key.
	 */
	public static void putData(String key, Object value) {
		SharedPreferences.Editor editor = sPreferences.edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, String.valueOf(value));
		}
		editor.apply();
	}

	/**
	 * Reads the key as the type of the default value, which it gives when the key is not stored.
	 */
	public static Object getData(String key, Object defValue) {
		if (defValue instanceof Integer) {
			return sPreferences.getInt(key, (Integer) defValue);
		} else if (defValue instanceof Boolean) {
			return sPreferences.getBoolean(key, (Boolean) defValue);
		} else if (defValue instanceof Long) {
			return sPreferences.getLong(key, (Long) defValue);
		} else if (defValue instanceof Float) {
			return sPreferences.getFloat(key, (Float) defValue);
		}
		return sPreferences.getString(key, (String) defValue);
	}

	/**
	 * Stores the map as JSON, so it survives a restart.
	 */
	public static <V> void putHashMapData(String key, Map<String, V> map) {
		sPreferences.edit().putString(key, new Gson().toJson(map)).apply();
	}

	/**
	 * The map stored under the key; an empty map when there is none.
	 */
	public static <V> Map<String, V> getHashMapData(String key, Class<V> valueClass) {
		String json = sPreferences.getString(key, "");
		if (json.isEmpty()) {
			return new HashMap<String, V>();
		}
		return new Gson().fromJson(json, TypeToken.getParameterized(HashMap.class, String.class, valueClass).getType());
	}
}
