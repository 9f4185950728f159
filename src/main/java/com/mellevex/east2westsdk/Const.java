package com.mellevex.east2westsdk;

import java.util.ArrayList;

public class Const {

	/**
	 * Turns on the SDK's debug log lines (and Umeng's log).
	 */
	public static boolean mIsDebug = true;

	/**
	 * Settings that InitSDK hands the anti-addiction kit: its dialogs' colours and which of its
	 * functions the SDK uses.
	 */
	public static String AntiDialogBackgroud = "#FFFFFF";
	public static String AntiDialogTitleTextColor = "#222222";
	public static String AntiDialogContentTextColor = "#555555";
	public static String AntiDialogButtonBackgroud = "#FF8C00";
	public static String AntiDialogButtonTextColor = "#FFFFFF";
	public static boolean AntiIsRealName = true;
	public static boolean AntiIsOnlineTime = true;
	public static boolean AntiIsPaymentLimit = true;
	public static boolean AntiIsAccountButton = false;

	public enum LoginType {
		LOGIN_HUAWEI_OPTIONAL,
		LOGIN_HUAWEI_REQUIRED
	}

	public enum ScreentOrient {
		HORIZONTA,
		VERTICAL
	}

	/**
	 * Enter asks the system for the permissions; Reject tells the user why they are needed and
	 * opens the app's settings screen.
	 */
	public enum PermissionRequestState {
		Enter,
		Reject
	}

	public static class GameUser {
		public String uid;
		public String uname;
		public String headImg;
	}

	public static class GameItem {
		public String index;
		public String name;
		public int state;
		public float price;
		public String cpOrderID;
		public String orderID;
	}

	public static class PackageGameItem {
		public String index;
		public int state;
		public float price;
		public ArrayList<GameItem> itemList = new ArrayList<GameItem>();
	}

	public static class ExchangeParam {
		public String appid;
		public String accesstoken;
		public String exchangeUrl;
		public Callback.CallbackListener callback;
	}
}
