package com.mellevex.east2westsdk;

import java.util.ArrayList;

public class Callback {

	/**
	 * What the SDK tells the game.
	 */
	public interface CallbackListener {

		void onLoginSuccessCallBack(Const.GameUser obj);

		void onLoginFailedCallBack();

		void onLoginCancelCallBack();

		void onLoginInvalidCallBack();

		void onLicenseSuccess();

		void onLicenseFailed();

		void onPurchaseSuccessCallBack(Const.GameItem item);

		void onPurchaseFailedCallBack(Const.GameItem item);

		void onPurchaseCancelCallBack(Const.GameItem item);

		void onSupplementPurchaseSuccessCallBack(Const.GameItem item);

		void onSupplementPurchaseFailedCallBack(Const.GameItem item, String errCode, String errMsg);

		void onExchangeSuccessCallBack(String counts, String balance);

		/**
		 * All of a code's rewards in one call, as the JSON array the server gave.
		 */
		default void onExchangeSuccessCallBack(String rewards) {
			Logger.LOGD("onExchangeSuccessCallBack-" + rewards);
		}

		void onExchangeFailedCallBack(String errCode, String errMsg);

		void onExchangeCancelCallBack();

		void onGameItemState(ArrayList<Const.GameItem> gameItemList);

		void onGameItemPackage(ArrayList<Const.PackageGameItem> gameItemList);

		void onIsShowAds(boolean show);
	}

	/**
	 * The cloud save's login answer: ret 0 and a message, or a failure code.
	 */
	public interface CloudCallback {

		void onLoginCallback(int ret, String msg);
	}

	public interface CloudLoadCallback {

		void onLoadFailed(int result);

		void onLoadSuccessful(String loadRet);
	}

	public interface CloudSaveCallback {

		void onSaveSuccessful();

		void onSaveFailed(int result);
	}
}
