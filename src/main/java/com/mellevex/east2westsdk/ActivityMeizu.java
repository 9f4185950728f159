/*
 * Fills in BaseWrapper's init, login, logout and purchase actions for a channel with no account.
 * Each action runs BaseWrapper's version first. Init, login, logout and a successful pay end with
 * excuteNextAction to move on to the next queued action, while a cancelled or failed pay calls
 * clearNextAction instead. Login keeps its user in mUser, mLoginState and mUUid, and purchase
 * keeps its item in mPurchaseItem for the pay answer.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;

import com.antiaddiction.sdk.AntiAddictionKit;
import com.meizu.gamesdk.offline.core.MzGameCenterPlatform;
import com.meizu.gamesdk.offline.core.MzPayListener;
import com.mellevex.statistics.WrapperStatistics;

/**
 * The Meizu channel, through Meizu's offline game SDK: it has no account, so the device stands
 * for the user, and it pays through MzGameCenterPlatform.
 */
public class ActivityMeizu extends BaseWrapper {

	@Override
	public void Initialise(Activity activity, Callback.CallbackListener callback) {
		super.Initialise(activity, callback);
		// mE2WSupplementUrl takes ConfigParamEx's PayCheckURL, not ConfigParam's E2WSupplementUrl.
		mE2WSupplementUrl = ConfigParamEx.getInstance(mActivity).PayCheckURL;
	}

	@Override
	protected void InitSDK() {
		super.InitSDK();
		excuteNextAction();
	}

	@Override
	protected void loginAction(Const.LoginType loginType) {
		super.loginAction(loginType);

		Const.GameUser user = new Const.GameUser();
		// Below Android 10 with READ_PHONE_STATE granted this is the phone's device id, otherwise
		// the Android id.
		user.uid = Utils.getDeviceId(mActivity);
		user.uname = "";
		user.headImg = "";
		mUser = user;
		mLoginState = LoginState.eNotAccount;
		mUUid = user.uid;
		mCallback.onLoginSuccessCallBack(user);

		Logger.LOGE("meizu login", true);
		excuteNextAction();
	}

	@Override
	protected void logoutAction() {
		super.logoutAction();
		mLoginState = LoginState.eNotLogin;
		excuteNextAction();
	}

	/**
	 * The order is stored before the pay starts, so an unanswered one can be checked later.
	 */
	@Override
	protected void purchaseAction(final ConfigProducts.Item item) {
		super.purchaseAction(item);

		final Const.GameItem purchaseItem = new Const.GameItem();
		purchaseItem.cpOrderID = getOutTradeNoIn();
		purchaseItem.index = item.sProductIndex;
		purchaseItem.name = item.sProductName;
		purchaseItem.price = Float.parseFloat(item.sProductPrice);
		mPurchaseItem = purchaseItem;

		WrapperStatistics.getInstance().tryPay(purchaseItem.index, purchaseItem.name, String.valueOf(purchaseItem.price), purchaseItem.cpOrderID);
		addRequestId(purchaseItem.cpOrderID, purchaseItem.index);
		Logger.LOGE("meizu purchase-" + purchaseItem.index + " order-" + purchaseItem.cpOrderID, true);

		MzGameCenterPlatform.singlePay(mActivity, purchaseItem.cpOrderID, purchaseItem.index, purchaseItem.name,
				Math.round(purchaseItem.price * 100f), new MzPayListener() {
			@Override
			public void onPayResult(int code, String orderId, String msg) {
				if (code == MzPayListener.PAY_SUCCESS) {
					Logger.LOGE("meizu purchase success:" + orderId, true);
					purchaseItem.orderID = orderId;
					mCallback.onPurchaseSuccessCallBack(purchaseItem);
					// Only a success removes the stored order id; after a cancel or a failure it
					// stays stored.
					removeRequestId(purchaseItem.cpOrderID);
					// The anti-addiction kit is told the same amount in fen that was paid.
					AntiAddictionKit.paySuccess(Math.round(purchaseItem.price * 100f));
					WrapperStatistics.getInstance().paysucess(purchaseItem.index, purchaseItem.name, String.valueOf(purchaseItem.price), purchaseItem.cpOrderID);
					excuteNextAction();
				} else if (code == MzPayListener.PAY_CANCEL) {
					Logger.LOGE("meizu purchase cancel:" + msg, true);
					mCallback.onPurchaseCancelCallBack(purchaseItem);
					clearNextAction();
				} else {
					Logger.LOGE("meizu purchase fail:" + code + " " + msg, true);
					mCallback.onPurchaseFailedCallBack(purchaseItem);
					clearNextAction();
				}
			}
		});
	}
}
