package com.mellevex.east2westsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.mellevex.east2westsdk.Callback.CallbackListener;
import com.mellevex.east2westsdk.view.PermissionRequestDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * The request code of the system permission request; its answer comes back to the activity's
	 * onRequestPermissionsResult.
	 */
	public static final int PERMISSION_REQUEST_CODE = 1001;

	/**
	 * Reads a whole asset as UTF-8 text, or null when it can't be read.
	 */
	public static String getAssers(Context context, String fileName) {
		try {
			return readAll(context.getAssets().open(fileName));
		} catch (Exception e) {
			Logger.LOGE("read asset err-" + fileName + " " + e, true);
			return null;
		}
	}

	private static String readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		in.close();
		return out.toString("UTF-8");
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

	/**
	 * With nothing to ask, the action queue moves on. Enter asks the system, whose answer reaches
	 * BaseWrapper.onRequestPermissionsResult through the activity. Reject tells the user why the
	 * permissions are needed and opens the app's settings screen; BaseWrapper.onResume checks
	 * again on the way back.
	 */
	public static void requestPermissions(final Activity activity, final String[] permissions,
			Const.PermissionRequestState state) {
		Logger.LOGD("[utils]requestPermissions-" + state + "-" + Arrays.toString(permissions));
		if (permissions.length == 0) {
			Wrapper.getInstance().excuteNextAction();
		} else if (state == Const.PermissionRequestState.Enter) {
			ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("权限申请");
					builder.setMessage("游戏需要以下权限才能正常运行，请在设置中开启：\n"
							+ PermissionRequestDialog.describe(Arrays.asList(permissions)));
					builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", activity.getPackageName(), null));
							activity.startActivity(intent);
						}
					});
					builder.setCancelable(false);
					builder.show();
				}
			});
		}
	}

	/**
	 * The phone's device id where the app may read it, else the Android id.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getDeviceId(Context context) {
		String deviceId = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	/**
	 * Posts the values as a UTF-8 form and gives the reply's body, or null when it fails. It blocks,
	 * so it runs off the UI thread.
	 */
	public static String httpPost(String url, ContentValues params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return readAll(connection.getInputStream());
		} catch (Exception e) {
			Logger.LOGE("httpPost err-" + url + " " + e, true);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Signs the text with SHA256withRSA and the private key (PKCS#8, base64); the sign in base64,
	 * or null when the key is unusable.
	 */
	public static String rsaSign(String data, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.LOGE("rsaSign err-" + e, true);
			return null;
		}
	}

	/**
	 * The MD5 of the text's UTF-8 bytes, in lowercase hex.
	 */
	public static String encryptionMD5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			Logger.LOGE("md5 err-" + e, true);
			return "";
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Fetches the SKU's remote parameters (it blocks: call it off the UI thread) and hands the
	 * items, the packages and the ads flag to the callback on the handler's thread. A failed fetch
	 * or an error answer is only logged.
	 */
	public static void getParamUrl(Activity activity, Handler handler, String sku, final CallbackListener callback) {
		ContentValues content = new ContentValues();
		content.put("sku", sku);
		content.put("channel", getCurrentChannel(activity));
		String reply = httpPost(ConfigParam.getInstance(activity).ParamUrl, content);
		Logger.LOGD("param-" + reply);
		if (reply == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(reply);
			if (json.getInt("code") != 0) {
				Logger.LOGE("param error[" + json.optString("msg") + "]", true);
				return;
			}
			final ArrayList<Const.GameItem> items = new ArrayList<Const.GameItem>();
			JSONArray jsonItems = json.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++) {
				items.add(toGameItem(jsonItems.getJSONObject(i)));
			}
			final ArrayList<Const.PackageGameItem> packages = new ArrayList<Const.PackageGameItem>();
			JSONArray jsonPackages = json.getJSONArray("packages");
			for (int i = 0; i < jsonPackages.length(); i++) {
				JSONObject jsonPackage = jsonPackages.getJSONObject(i);
				Const.PackageGameItem packageItem = new Const.PackageGameItem();
				packageItem.index = jsonPackage.getString("index");
				packageItem.state = jsonPackage.getInt("state");
				packageItem.price = (float) jsonPackage.getDouble("price");
				JSONArray packageItems = jsonPackage.getJSONArray("items");
				for (int j = 0; j < packageItems.length(); j++) {
					packageItem.itemList.add(toGameItem(packageItems.getJSONObject(j)));
				}
				packages.add(packageItem);
			}
			final boolean isShowAds = json.getBoolean("ads");
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onGameItemState(items);
					callback.onGameItemPackage(packages);
					callback.onIsShowAds(isShowAds);
				}
			});
		} catch (JSONException e) {
			Logger.LOGE("param error[" + e + "]\n" + reply, true);
		}
	}

	private static Const.GameItem toGameItem(JSONObject jsonItem) throws JSONException {
		Const.GameItem item = new Const.GameItem();
		item.index = jsonItem.getString("index");
		item.name = jsonItem.getString("name");
		item.state = jsonItem.getInt("state");
		item.price = (float) jsonItem.getDouble("price");
		return item;
	}

	/**
	 * The MD5 of the app's signing certificate, in uppercase hex; empty when it can't be read.
	 */
	public static String getSignMd5Str(Activity activity) {
		try {
			android.content.pm.Signature[] signatures = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			return toHex(MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())).toUpperCase();
		} catch (Exception e) {
			Logger.LOGE("sign err-" + e, true);
			return "";
		}
	}

	/**
	 * The app's version name; empty when it can't be read.
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.LOGE("version err-" + e, true);
			return "";
		}
	}
}
