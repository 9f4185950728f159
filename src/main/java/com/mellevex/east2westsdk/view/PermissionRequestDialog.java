/*
 * Builds the non-cancelable explanation shown before the system permission request, plus two
 * static helpers. describe turns permission names into the dialog text, and GetVaildPermission
 * cuts a list down to the entries of RUNTIME_PERMISSIONS. show hands the dialog building to the
 * activity's UI thread, so callers on any thread may use it. Its one button always passes true to
 * the Callable. The activity, list and callable given to the constructor must not be null, since
 * show and its button use all three.
 */
package com.mellevex.east2westsdk.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.mellevex.east2westsdk.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Tells the user which permissions the game asks for and why, before the system asks.
 */
public class PermissionRequestDialog {

	/**
	 * The permissions that a user must grant at run time.
	 */
	private static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION);

	private Activity mActivity;
	/**
	 * Used only in the debug log line; it does not change what the dialog shows.
	 */
	private String mType;
	private List<String> mPermissions;
	private Callable mCallable;

	public PermissionRequestDialog(Activity activity, String type, List<String> permissions, Callable callable) {
		mActivity = activity;
		mType = type;
		mPermissions = permissions;
		mCallable = callable;
	}

	public void show() {
		Logger.LOGD("[PermissionRequestDialog]show-" + mType + "-" + mPermissions);
		// runOnUiThread runs the block at once on the main thread and otherwise queues it there,
		// which AlertDialog needs.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("权限说明");
				// describe ends every line with a newline, so an empty list leaves just the
				// heading line.
				builder.setMessage("为了游戏的正常运行，需要获取以下权限：\n" + describe(mPermissions));
				builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCallable.functionrun(true);
					}
				});
				// Without this, back or a tap outside would close the dialog with no callback at
				// all.
				builder.setCancelable(false);
				builder.show();
			}
		});
	}

	/**
	 * One line a permission: what it is and why the game needs it.
	 */
	public static String describe(List<String> permissions) {
		StringBuilder text = new StringBuilder();
		// INTERNET and ACCESS_NETWORK_STATE are not in RUNTIME_PERMISSIONS, so a list filtered by
		// GetVaildPermission never reaches those two branches.
		for (String permission : permissions) {
			if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
				text.append("读取设备信息：识别设备，用于登录、支付和防沉迷\n");
			} else if (Manifest.permission.INTERNET.equals(permission)) {
				text.append("访问网络：登录、支付、兑换和云存档\n");
			} else if (Manifest.permission.ACCESS_NETWORK_STATE.equals(permission)) {
				text.append("查看网络状态：判断网络是否可用\n");
			} else {
				// Keeps the text after the last dot: android.permission.ACCESS_FINE_LOCATION gives
				// ACCESS_FINE_LOCATION; a name with no dot gives lastIndexOf -1, so substring(0)
				// keeps it whole.
				text.append(permission.substring(permission.lastIndexOf('.') + 1)).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Keeps the permissions that a user must grant at run time.
	 */
	public static List<String> GetVaildPermission(List<String> permissions) {
		// A new list, so the input is left as it is; input order and duplicates are kept.
		List<String> vaild = new LinkedList<String>();
		for (String permission : permissions) {
			if (RUNTIME_PERMISSIONS.contains(permission)) {
				vaild.add(permission);
			}
		}
		return vaild;
	}
}
