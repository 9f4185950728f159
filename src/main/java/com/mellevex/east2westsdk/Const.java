package com.mellevex.east2westsdk;

public class Const {

	/**
	 * Turns on the SDK's debug log lines (and Umeng's log).
	 */
	public static boolean mIsDebug = true;

	public static class GameUser {
		public String uid;
		public String uname;
		public String headImg;
	}
}
