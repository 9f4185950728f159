/*
 * Lazily creates and keeps a single ActivityMeizu, handed out as the BaseWrapper.
 */
package com.mellevex.east2westsdk;

public class Wrapper {

	/**
	 * 实例
	 */
	private static BaseWrapper mInstance;
	
	public static BaseWrapper getInstance() {
		
		if (null == mInstance) {
			
			mInstance = new ActivityMeizu();
		}
			
		return mInstance;
	}
}
