/*
 * Connects the shared BaseWrapper flow to the GameCenterSDK. login does not contact the SDK: it
 * reports success at once and marks the session as account-less, with the device id as identity.
 * purchase builds an order id and a PayInfo, registers the order with Wrapper, runs the SDK single
 * pay on the UI thread and maps its result onto the shared callbacks. The fields _cpOrderID,
 * _productID and _productName carry each purchase's data into those asynchronous callbacks.
 * exitGame passes control to the SDK's exit handling, which ends the process.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOppo extends BaseWrapper {
	private String			_cpOrderID = "";
	private String			_productID = "";
	private String			_productName = "";
	
	public void ScreenOrient(Activity activity){
		// Only the exact string "VERTICAL" selects portrait; any other value, including another
		// letter case, keeps HORIZONTA.
		String sorientString = ConfigParam.getInstance(mActivity).ScreenOrient;
		Const.ScreentOrient orient = Const.ScreentOrient.HORIZONTA;
		if(sorientString.compareTo("VERTICAL") == 0){
			orient = Const.ScreentOrient.VERTICAL;
		}
		setScreentOrient(orient);
	}

	@Override
	public void Initialise(Activity activity, Callback.CallbackListener callback) {
		super.Initialise(activity, callback);
		// Copies PayCheckURL into the Wrapper singleton so shared code can read it without
		// ConfigParamEx.
		Wrapper.getInstance().mE2WSupplementUrl = ConfigParamEx.getInstance(mActivity).PayCheckURL;
	}

	@Override
	public void login(Const.LoginType sloginType) {
		super.login(sloginType);

		// The user reported to the game has empty fields; mUUid is set to the device id, and
		// getUserID falls back to it when an order carries no user id.
		Const.GameUser user = new Const.GameUser();
		user.headImg = "";
		user.uid = "";
		user.uname = "";
		mCallback.onLoginSuccessCallBack(user);
		Wrapper.getInstance().mLoginState = BaseWrapper.LoginState.eNotAccount;
		Wrapper.getInstance().mUUid = Utils.getDeviceId(mActivity);

		Logger.LOGE("oppo login", true);
	}

	/**
	 * Fetches token and ssoid on the UI thread and passes them to getUserInfo; an SDK failure,
	 * unparsable JSON or a missing key reports login failure instead.
	 */
	private void getTokenSoon() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameCenterSDK.getInstance().doGetTokenAndSsoid(new ApiCallback() {
					@Override
					public void onSuccess(String resultMsg) {
						try {
							JSONObject json = new JSONObject(resultMsg);
							String token = json.getString("token");
							String ssoid = json.getString("ssoid");
							getUserInfo(token, ssoid);

							Logger.LOGE("oppo getTokenSoon sucess", true);
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onLoginFailedCallBack();

							Logger.LOGE("oppo getTokenSoon sucess json err:" + resultMsg + " err:" + e, true);
						}
					}

					@Override
					public void onFailure(String resultMsg, int resultCode) {
						mCallback.onLoginFailedCallBack();
					}
				});
			}
		});
	}

	/**
	 * On success the profile fields are only logged; getString throws when any of the six keys is
	 * absent, so a partial result is reported as a login failure.
	 */
	private void getUserInfo(String token, String ssoid) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameCenterSDK.getInstance().doGetUserInfo(new ReqUserInfoParam(token, ssoid), new ApiCallback() {
					@Override
					public void onSuccess(String resultMsg) {
						try {
							JSONObject json = new JSONObject(resultMsg);
							String userName = json.getString("userName");
							String mobile = json.getString("mobile");
							String email = json.getString("email");
							String ssoid = json.getString("ssoid");
							String channel = json.getString("channel");
							String adId = json.getString("adId");

							Logger.LOGE("oppo getUserInfo sucess:" + resultMsg, true);
							Logger.LOGE(String.format("userName:%s mobile:%s email:%s ssoid:%s channel:%s adId:%s", userName, mobile, email, ssoid, channel, adId), true);
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onLoginFailedCallBack();

							Logger.LOGE("oppo getUserInfo sucess:" + resultMsg + " jsonErr:" + e, true);
						}
					}

					@Override
					public void onFailure(String resultMsg, int resultCode) {
						Logger.LOGE("oppo getUserInfo fail:" + resultMsg + "resultCode:"+resultCode, true);
						mCallback.onLoginFailedCallBack();

					}
				});
			}
		});
	}

	@Override
	public void purchase(final ConfigProducts.Item item) {
		super.purchase(item);

		Logger.LOGE("oppo purchase", true);

		// The pay callbacks read these fields when they fire, so they see the values written by
		// the most recent purchase call.
		_cpOrderID = getCpOrederId();
		_productID = item.sProductIndex;
		_productName = item.sProductName;

		// Comma-joined user id, product index, order id and SKU, e.g. "user42,3,<order id>,<SKU>",
		// passed to the SDK as extra data.
		String _extraData = String.format("%s,%s,%s,%s", getUserID(item.sUserId), item.sProductIndex, _cpOrderID, ConfigParam.getInstance(mActivity).SKU);
		Logger.LOGE("extraData:" + _extraData, true);

		// price is given in fen (hundredths of a yuan)
		final PayInfo payInfo = new PayInfo(_cpOrderID, _extraData, Math.round(Float.parseFloat(item.sProductPrice) * 100));
		payInfo.setProductDesc(item.sProductName);
		payInfo.setProductName(item.sProductName);
		payInfo.setCallbackUrl("http://pay.example/cdkey/index.php/Callback/oppo");

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The order is registered before doSinglePay, and both success and failure remove
				// it; onCallCarrierPay only logs and leaves it registered.
				Wrapper.getInstance().addRequestId(_cpOrderID, _productID);
				GameCenterSDK.getInstance().doSinglePay(mActivity, payInfo, new SinglePayCallback() {
					@Override
					public void onSuccess(String resultMsg) {
						// orderID stays empty because resultMsg is not parsed; the game is
						// notified before the pending id is removed.
						Const.GameItem _gameItemSu = new Const.GameItem();
						_gameItemSu.orderID = "";
						_gameItemSu.index = _productID;
						_gameItemSu.name = _productName;
						_gameItemSu.cpOrderID = _cpOrderID;
						mCallback.onPurchaseSuccessCallBack(_gameItemSu);
						Wrapper.getInstance().removeRequestId(_cpOrderID);

						Logger.LOGE("oppo purchase sucess:" + resultMsg, true);
					}

					@Override
					public void onFailure(String resultMsg, int resultCode) {
						// Code 1004 and every other code are both reported to the game as a
						// cancel; the two branches differ only in their log text.
						if(1004 != resultCode) {
							Logger.LOGE("oppo purchase cannel:" + resultMsg, true);

							Const.GameItem _gameItem = new Const.GameItem();
							_gameItem.index = _productID;
							mCallback.onPurchaseCancelCallBack(_gameItem);
							Wrapper.getInstance().removeRequestId(_cpOrderID);
						}
						else
						{
							Logger.LOGE("oppo purchase fail:" + resultMsg, true);

							Const.GameItem _gameItem = new Const.GameItem();
							_gameItem.index = _productID;
							mCallback.onPurchaseCancelCallBack(_gameItem);
							Wrapper.getInstance().removeRequestId(_cpOrderID);
						}
					}

					@Override
					public void onCallCarrierPay(PayInfo payInfo, boolean bySelectSMSPay) {
						Logger.LOGE("oppo purchase CarrierPay:" + payInfo + " bool:" + bySelectSMSPay, true);
					}
				});
			}
		});
	}

	/**
	 * Precedence: the caller's id, then mUUid, then a freshly read device id; null and empty
	 * strings both count as missing.
	 */
	String getUserID(String userID) {
		String _userID = userID;
		if (_userID == null || _userID.isEmpty()){
			if (Wrapper.getInstance().mUUid == null || Wrapper.getInstance().mUUid.isEmpty()) {
				_userID = Utils.getDeviceId(mActivity);
			}
			else {
				_userID = Wrapper.getInstance().mUUid;
			}
		}

		return _userID;
	}

	@Override
	public void setScreentOrient(Const.ScreentOrient orient) {
		super.setScreentOrient(orient);
	}

	/**
	 * A 17-digit local timestamp with milliseconds is followed by a 5-digit random suffix.
	 */
	public String getCpOrederId() {
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		SecureRandom sr = new SecureRandom();
		// nextInt() % 100000 lies in -99999..99999, and the negation below brings it to 0..99999;
		// %05d pads, e.g. 42 gives "00042", so every id has 22 characters.
		int random = sr.nextInt()%100000;
		if (random < 0) {
			random = -random;
		}

		String timestamp = df.format(new Date());
		return String.format("%s%05d", timestamp, random);
	}
	
	@Override
	public void exitGame() {
		// Posted through the decor view's Handler so it runs on that view's looper; the process
		// ends only when the SDK calls back exitGame.
		mActivity.getWindow().getDecorView().getHandler().post(new Runnable() {
			@Override
			public void run() {
				GameCenterSDK.getInstance().onExit(mActivity, new GameExitCallback() {
					@Override
					public void exitGame() {
						AppUtil.exitGameProcess(mActivity);
					}
				});
			}
		});
	}

}
