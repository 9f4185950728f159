package com.mellevex.statistics;

import android.app.Activity;

public class WrapperStatistics {

	/**
	 * 实例
	 */
	private static StatisticManager mInstance;

	/**
	 * Adds the backends to the shared manager with this activity; a manager that has them already
	 * stays as it is.
	 */
	public static StatisticManager Instance(Activity activity) {

		if (null == getInstance().mActivity) {

			mInstance.Init(activity);
		}

		return mInstance;
	}

	/**
	 * Returns the shared manager. Before Instance(activity) it has no backends, so it does nothing.
	 */
	public static StatisticManager getInstance() {

		if (null == mInstance) {

			mInstance = new StatisticManager();
		}

		return mInstance;
	}
}
