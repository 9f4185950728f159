/*
 * Shows the consent prompt on the activity's UI thread, so show may be called from any thread.
 * Each call builds a fresh dialog and nothing is stored here, so the caller alone decides what the
 * answer does.
 */
package com.mellevex.east2westsdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The privacy consent at the first start: agree calls back with true, decline with false. It
 * closes only through its buttons.
 */
public class PrivacyPolicyTipDialog {

	private Activity mActivity;
	private Callable mCallable;

	public PrivacyPolicyTipDialog(Activity activity, Callable callable) {
		mActivity = activity;
		mCallable = callable;
	}

	public void show() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("用户协议和隐私政策");
				builder.setMessage("欢迎来到游戏！请您在使用前仔细阅读《用户协议》和《隐私政策》。"
						+ "我们会读取设备标识，用于登录、支付、防沉迷和统计，并会联网完成登录、支付、兑换和存档。"
						+ "点击“同意”即表示您已阅读并同意上述内容。");
				builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCallable.functionrun(true);
					}
				});
				builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// In ChannelSdkTest this false answer finishes the activity and kills the
						// process.
						mCallable.functionrun(false);
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		});
	}
}
