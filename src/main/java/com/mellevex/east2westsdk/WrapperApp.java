/*
 * Lazily creates and keeps a single ApplicationMeizu, returned to callers as their
 * BaseApplication.
 */
package com.mellevex.east2westsdk;

public class WrapperApp {

	/**
	 * 实例
	 */
	private static BaseApplication mInstance;
	
	public static BaseApplication getInstance() {
		
		if (null == mInstance) {
			
			mInstance = new ApplicationMeizu();
		}
			
		return mInstance;
	}
}
