/*
 * Base Android layer of a game SDK that runs startup, login, real-name checks, purchases, order
 * recovery and redeem codes as a serial queue of actions. setAction either starts an ActionItem at
 * once when idle or queues it. excuteAction dispatches on its ActionState to a step method, and
 * each step has to end with excuteNextAction, which starts the next step, or clearNextAction,
 * which drops the rest with failure callbacks. mAction and mActionQueue hold that queue's state
 * and are touched from the UI thread, Timer threads and worker threads. Subclasses override the
 * protected step methods such as loginAction and purchaseAction and report results through the
 * CallbackListener given to Initialise, while a Handler carries a parameter fetch, a chained
 * splash display and the redeem-code dialog.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.antiaddiction.sdk.AntiAddictionKit;
import com.antiaddiction.sdk.AntiAddictionKit.AntiAddictionCallback;
import com.mellevex.east2westsdk.Callback.CallbackListener;
import com.mellevex.east2westsdk.ConfigProducts.Item;
import com.mellevex.east2westsdk.Const.ExchangeParam;
import com.mellevex.east2westsdk.Const.GameItem;
import com.mellevex.east2westsdk.Const.GameUser;
import com.mellevex.east2westsdk.Const.ScreentOrient;
import com.mellevex.east2westsdk.view.Callable;
import com.mellevex.east2westsdk.view.PermissionRequestDialog;
import com.mellevex.east2westsdk.view.PrivacyPolicyTipDialog;
import com.mellevex.statistics.WrapperStatistics;

import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseWrapper {
    protected Activity mActivity = null;
    protected ConfigProducts mProduct = null;
    protected boolean mIsSplash = false;
    /**
     * Starts as eNotLogin; login treats eLogined and eNotAccount alike as already logged in, and a
     * checkNameAuthen step clears the whole queue while this is still eNotLogin.
     */
    protected LoginState mLoginState = LoginState.eNotLogin;
    /**
     * Set only by nameAuthenticationAction in this class; while false, login and purchase each
     * queue a checkNameAuthen step.
     */
    protected boolean isNameAuthentication = false;
    /**
     * Age band passed to AntiAddictionKit.login: 0 by default, 1 to 3 from SetUserType for ages
     * under 18, and 4 for adults or after nameAuthenticationAction; at 4 a purchase skips the
     * pay-limit check.
     */
    private int userType = 0;
    /**
     * Milliseconds to wait before an already logged-in user gets the success callback; 0 reports
     * at once on the calling thread.
     */
    public int nextLoginDelayTime = 0;
    /**
     * True until the first onPause, so the onResume that follows creation skips the permission
     * recheck and the order check.
     */
    private boolean isFirstStart = true;
    /**
     * Pending 5-second order check scheduled by onResume during a purchase; cancelled by onPause,
     * purchaseAction and closeCheckpurchaseTimer.
     */
    protected Timer resumeCheckTimer = null;
    /**
     * While true, supplementPurchase() only shows a wait toast instead of starting another query.
     */
    protected boolean mIsSupplement = false;
    protected String[] mRequestPermissions;
    protected String mSku;
    protected GameUser mUser;
    protected GameItem mPurchaseItem;
    /**
     * User id sent with every order query and given to AntiAddictionKit.login.
     */
    protected String mUUid;
    /**
     * Order-status query URL, read from ConfigParam in Initialise.
     */
    protected String mE2WSupplementUrl;
    protected CallbackListener mCallback;
    /**
     * Step now running; empty means idle. Only excuteAction moves it off empty, and
     * excuteNextAction or clearNextAction put it back.
     */
    ActionState mAction = ActionState.empty;
    /**
     * FIFO of waiting steps; setAction keeps at most one waiting entry per ActionState.
     */
    private Queue<ActionItem> mActionQueue = new LinkedList<>();
    protected static final String UNCHECKPAYREQUESTID = "UN_CHECK_PAY_REQUEST_IDS";
    /**
     * Static map from order request id to goods id, loaded in Initialise and written back to
     * shared preferences under UNCHECKPAYREQUESTID on each change, so pending orders survive a
     * restart until confirmed.
     */
    protected static Map<String, String> CheckPayRequestIdmap = null;
    private AntiAddictionCallback protectCallBack;

    /**
     * Item held while AntiAddictionKit.checkPayLimit runs; the kit callback's 1020 branch passes
     * it on to purchaseAction.
     */
    private Item tmpPurchaseItem;
    /**
     * Steps the queue can run; each has its own case in excuteAction except Exchange, which falls
     * to the default case and only advances.
     */
    protected enum ActionState {
        empty,
        PricacyPllicy,
        PermissionRequest,
        CheckPermission,
        Init,
        CheckLience,
        Login,
        Logout,
        Purchase,
        Exchange,
        SupplementPurchase,
        checkNameAuthen,
    }

    protected enum LoginState {
        eNotLogin,
        eLogined,
        eNotAccount
    }

    /**
     * One queued step: mState picks the handler and mParamdata carries its argument, a Boolean for
     * CheckPermission, a LoginType for Login, an Item for Purchase and null for the rest.
     */
    private class ActionItem {
        public ActionState mState;
        public Object mParamdata;

        public ActionItem(ActionState state, Object paramData) {
            mState = state;
            mParamdata = paramData;
        }
    }

    public CallbackListener GetCallback() {
        return mCallback;
    }

    /**
     * Stores the SKU and posts message 1, whose handler fetches remote parameters for it on a
     * worker thread.
     */
    protected void setSku(String sku) {
        mSku = sku;
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = sku;
        mHandler.sendMessage(msg);
    }

    /**
     * Empty hook; Initialise passes the orientation read from ConfigParam so subclasses can act on
     * it.
     */
    protected void setScreentOrient(ScreentOrient screentOrient) {

    }

    public BaseWrapper() {
        mIsSplash = false;
    }

    public ConfigProducts getProduct() {
        return mProduct;
    }

    public boolean IsTencentChannel() {
        return false;
    }

    /**
     * Has to run before the other entry points; the supplement, redeem and exit methods check
     * mActivity and mCallback and only log when either is null.
     */
    public void Initialise(Activity activity, CallbackListener callback) {
        mActivity = activity;
        mCallback = callback;
        Logger.LOGD("[basewrapper]init-");
        this.mProduct = new ConfigProducts(activity);
        // Message 2 with arg1 0 starts the splash chain at the first image.
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        msg.obj = activity;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);

        // Reloads the order ids saved by addRequestId in an earlier run, so supplementPurchase can
        // query them.
        SharedPreferencesUtil.getInstance(activity, "pay_request_ids");
        CheckPayRequestIdmap = SharedPreferencesUtil.getHashMapData(UNCHECKPAYREQUESTID, String.class);

        setSku(ConfigParam.getInstance(activity).SKU);
        String strScreenOrient = ConfigParam.getInstance(activity).ScreenOrient;
        // Any value other than exactly VERTICAL gives the horizontal orientation.
        ScreentOrient screenOrient = ScreentOrient.HORIZONTA;
        if (strScreenOrient.compareTo("VERTICAL") == 0) {
            screenOrient = ScreentOrient.VERTICAL;
        }
        setScreentOrient(screenOrient);
        mE2WSupplementUrl = ConfigParam.getInstance(mActivity).E2WSupplementUrl;

        // Startup order is privacy consent, permission notice, permission request, then InitSDK.
        // The first starts at once when idle, and each later one starts only when the one before
        // calls excuteNextAction.
        setAction(ActionState.PricacyPllicy, null);
        setAction(ActionState.PermissionRequest, null);
        setAction(ActionState.CheckPermission, true);
        setAction(ActionState.Init, null);
    }

    /**
     * Run by the Init step: styles and enables AntiAddictionKit features from the Const values,
     * then initialises the kit with the callback that drives the pay-limit and real-name steps.
     */
    protected void InitSDK() {
        Logger.LOGD(GetStoreName() + "[InitSDK]");
        WrapperStatistics.Instance(mActivity);

        AntiAddictionKit.getCommonConfig()
                .dialogBackground(Const.AntiDialogBackgroud)
                .dialogTitleTextColor(Const.AntiDialogTitleTextColor)
                .dialogContentTextColor(Const.AntiDialogContentTextColor)
                .dialogButtonBackground(Const.AntiDialogButtonBackgroud)
                .dialogButtonTextColor(Const.AntiDialogButtonTextColor);

        AntiAddictionKit.getFunctionConfig()
                .useSdkRealName(Const.AntiIsRealName)
                .useSdkOnlineTimeLimit(Const.AntiIsOnlineTime)
                .useSdkPaymentLimit(Const.AntiIsPaymentLimit)
                .showSwitchAccountButton(Const.AntiIsAccountButton);

        // Only codes 1000, 1020, 1025 and 1060 change state here; every other code is only logged.
        protectCallBack = new AntiAddictionCallback() {
            @Override
            public void onAntiAddictionResult(int code, String msg) {
                switch (code) {

                    //退出登录的回调
                    case 1000:
                        Logger.LOGD("logout success",true);
                        // Logs the same user back into the kit with the current userType.
                        AntiAddictionKit.login(mUUid, userType);
                        break;
                    case 1010:
                        Logger.LOGD("[no use]realName success",true);
                        break;
                    case 1015:
                        Logger.LOGD("[no use]realName fail",true);
                        break;
                    case 1020:
                        // Pay check passed: hands the item saved in excuteAction to the store
                        // purchase.
                        purchaseAction(tmpPurchaseItem);
                        Logger.LOGD(" pay no limit",true);
                        break;
                    case 1025:
                        Logger.LOGD("pay limit",true);
                        // Pay check refused: reports the order built in excuteAction as failed and
                        // drops every waiting step.
                        mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                        clearNextAction();
                        break;
                    case 1030:
                        Logger.LOGD("[no use]time limit" +
                                        "--[current userType]" + userType
                                ,true);
                        break;
                    case 1060:
                        Logger.LOGD("[no use]open realName",true);
                        // Queues a real-name step; setAction ignores it if one is already waiting.
                        setAction(ActionState.checkNameAuthen, null);
                        break;
                    case 1080:
                        Logger.LOGD("[no use]chat no limit",true);
                        break;
                    case 1090:
                        Logger.LOGD("[no use]chat limit",true);
                        break;
                    case 1500:
                        Logger.LOGD("[no uses]USER TYPE CHANGE",true);
                        break;
                    case 2000:
                        Logger.LOGD("[no use]config:AAK WINDOW SHOW",true);
                        break;
                    case 2500:
                        Logger.LOGD("[no use]config:AAK WINDOW DISMISS",true);
                        break;
                    default:
                        break;
                }
            }
        };
        AntiAddictionKit.init(mActivity, protectCallBack);
    }

    /**
     * Requests every manifest permission not yet granted, after filtering through
     * PermissionRequestDialog.GetVaildPermission. The queue moves on later from
     * onRequestPermissionsResult, or at once when the package info can't be read. isStartCheck is
     * true for the startup step and false for the onResume recheck, and chooses the Enter or
     * Reject request state.
     */
    private void CheckPermission(boolean isStartCheck) {
        Logger.LOGD(GetStoreName() + "[CheckPermission]" + isStartCheck);
        try {
            String[] permissions = mActivity.getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            List<String> permissionReqeust = new LinkedList<String>();
            for (int i = 0; i < permissions.length; i++) {
                //获取是否有请求的权限
                int checkSelfPermission = ContextCompat.checkSelfPermission(mActivity, permissions[i]);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    permissionReqeust.add(permissions[i]);
                    Logger.LOGD("[basewrapper]CheckPermission-" + permissions[i]);
                }
            }
            permissionReqeust = PermissionRequestDialog.GetVaildPermission(permissionReqeust);
            Logger.LOGD("[basewrapper]GetVaildPermission-" + permissionReqeust.size());

            Utils.requestPermissions(mActivity,
                    permissionReqeust.toArray(new String[permissionReqeust.size()]),
                    isStartCheck ? Const.PermissionRequestState.Enter : Const.PermissionRequestState.Reject);
            //进入ui-excuteNextAction
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            excuteNextAction();
        }
    }

    /**
     * Shows the privacy dialog until the user has agreed once; agreement is stored as agree under
     * PricacyPllicy_key, and any non-empty stored value skips the dialog.
     */
    protected void PricacyPllicy() {
        String isAgree = (String) SharedPreferencesUtil.getData("PricacyPllicy_key", "");
        if (isAgree.isEmpty()) {
            PrivacyPolicyTipDialog policyDialog = new PrivacyPolicyTipDialog(mActivity, new Callable() {
                @Override
                public void functionrun(Object paramT) {
                    Boolean isSuccess = (Boolean) paramT;
                    // A null or false result counts as refusal, which finishes the activity and
                    // kills the process, so the queue never advances.
                    if (isSuccess != null && isSuccess) {
                        SharedPreferencesUtil.putData("PricacyPllicy_key", "agree");
                        excuteNextAction();
                    } else {
                        mActivity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });
            policyDialog.show();
        } else {
            excuteNextAction();
        }
    }

    /**
     * Shows the permission explanation dialog once, listing the permissions not yet granted; the
     * system request itself comes in the CheckPermission step that follows.
     */
    protected void PermissionRequest() {
        String isAgree = (String) SharedPreferencesUtil.getData("Permission_agree", "");
        Logger.LOGD("[baseWrapper]PermissionRequest " + isAgree);
        if (isAgree.isEmpty()) {
            try {
                String[] permissions = mActivity.getPackageManager()
                        .getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS)
                        .requestedPermissions;
                List<String> permissionReqeust = new LinkedList<String>();
                for (int i = 0; i < permissions.length; i++) {
                    //获取是否有请求的权限
                    int checkSelfPermission = ContextCompat.checkSelfPermission(mActivity, permissions[i]);
                    if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                        permissionReqeust.add(permissions[i]);
                        Logger.LOGD("[basewrapper]CheckPermission-" + permissions[i]);
                    }
                }

                PermissionRequestDialog privacyPolicyIndexDialog = new PermissionRequestDialog(mActivity, "1", permissionReqeust,
                        new Callable() {
                            @Override
                            public void functionrun(Object t) {
                                // Any result from the dialog, whatever t holds, records agreement
                                // and advances.
                                SharedPreferencesUtil.putData("Permission_agree", "agree");
                                excuteNextAction();
                            }
                        });
                privacyPolicyIndexDialog.show();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                excuteNextAction();
            }
        } else {
            excuteNextAction();
        }
    }

    public void onRestart() {
        Logger.LOGI(GetStoreName() + "[onRestart]");
    }

    /**
     * Clearing isFirstStart here is what enables the onResume rechecks.
     */
    public void onPause() {
        Logger.LOGI(GetStoreName() + "[onPause]");
        isFirstStart = false;
        WrapperStatistics.getInstance().onPause();
        if (resumeCheckTimer != null) {
            resumeCheckTimer.cancel();
        }
    }

    /**
     * After the first pause only: a still-running CheckPermission step is rerun as a Reject-state
     * request, and a still-running Purchase gets a server order check after 5 seconds.
     */
    public void onResume() {
        Logger.LOGI(GetStoreName() + "[onResume]");
        if (!isFirstStart) {
            if (mAction == ActionState.CheckPermission) {
                CheckPermission(false);
            }
            if (mAction == ActionState.Purchase) {
                resumeCheckTimer = new Timer();
                // Runs on the Timer thread after 5000 ms; if the purchase is still the running
                // step by then, the server is asked about mPurchaseItem's order.
                resumeCheckTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mAction == ActionState.Purchase) {
                            supplementPurchase(mPurchaseItem);
                        }
                        resumeCheckTimer = null;
                    }
                }, 5 * 1000);
            }

            WrapperStatistics.getInstance().onResume();
            AntiAddictionKit.onResume();
        }
    }

    public void onStop() {
        Logger.LOGI(GetStoreName() + "[onStop]");
        AntiAddictionKit.onStop();
    }

    public void onDestroy() {
        Logger.LOGI(GetStoreName() + "[onDestroy]");
    }

    /**
     * Simple name of the runtime subclass, used as the log prefix.
     */
    public String GetStoreName() {
        return this.getClass().getSimpleName();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Logger.LOGI(GetStoreName() + "[onConfigurationChanged]");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.LOGI(GetStoreName() + "[onActivityResult]");
    }

    public void onNewIntent(Intent intent) {
        Logger.LOGI(GetStoreName() + "[onNewIntent]");
    }

    /**
     * Permissions still refused are requested again in Reject state, and the queue moves on only
     * when every result is granted. Example: three results with one denied send a new request for
     * that one and leave the CheckPermission step running.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.LOGI(GetStoreName() + "[onRequestPermissionsResult]");
        List<String> requestPermission = new LinkedList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                requestPermission.add(permissions[i]);
                Logger.LOGD("RequestPermissionsResult-reject-" + permissions[i]);
            }
        }

        if (requestPermission.size() > 0) {
            Utils.requestPermissions(mActivity,
                    requestPermission.toArray(new String[requestPermission.size()]),
                    Const.PermissionRequestState.Reject);
        } else {
            excuteNextAction();
        }
    }

    /**
     * Like the other public entry points, this only queues a step; the work runs when the queue
     * reaches it.
     */
    public final void CheckLience() {
        setAction(ActionState.CheckLience, null);
    }

    /**
     * Default licence step reports success at once and advances; it is overridable for a real
     * check.
     */
    protected void checkLienceAction() {
        Logger.LOGD(GetStoreName() + "[CheckLience]");
        if (mCallback != null) {
            mCallback.onLicenseSuccess();
        }
        excuteNextAction();
    }

    public final void Login() {
        login(Const.LoginType.LOGIN_HUAWEI_OPTIONAL);
    }

    /**
     * Already logged in, or without an account: success is reported again without queuing.
     * Otherwise Login is queued, followed by checkNameAuthen unless authentication is done; that
     * order matters because checkNameAuthen clears the queue while mLoginState is still eNotLogin.
     */
    public final void login(Const.LoginType loginType) {
        if (mLoginState == LoginState.eLogined) {
            LoginedAuthor();
        } else if (mLoginState == LoginState.eNotAccount) {
            LoginedAuthor();
        } else {
            setAction(ActionState.Login, loginType);
            if (!isNameAuthentication) {
                setAction(ActionState.checkNameAuthen, null);
            }
        }
    }

    /**
     * Reports mUser as logged in, then calls excuteNextAction so any waiting step starts; with a
     * delay set, both happen on a Timer thread after nextLoginDelayTime ms.
     */
    private void LoginedAuthor() {
        if (nextLoginDelayTime == 0) {
            mCallback.onLoginSuccessCallBack(mUser);
            excuteNextAction();
        } else {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mCallback.onLoginSuccessCallBack(mUser);
                    excuteNextAction();
                    // The one task has run, so the timer's thread ends.
                    timer.cancel();
                }
            }, nextLoginDelayTime);
        }
    }

    public final void logout() {
        setAction(ActionState.Logout, null);
    }

    /**
     * Default only logs; an override has to end with excuteNextAction or clearNextAction, or the
     * queue stays on Login.
     */
    protected void loginAction(Const.LoginType loginType) {
        Logger.LOGI(GetStoreName() + "[loginAction]" + loginType);
    }

    protected void logoutAction() {
        Logger.LOGI(GetStoreName() + "[logoutAction]");
    }

    /**
     * Fallback when the store has no real-name function: marks the user authenticated and adult
     * (userType 4), then advances, and excuteNextAction logs the user into AntiAddictionKit with
     * that type because mAction is still checkNameAuthen.
     */
    protected void nameAuthenticationAction() {
        Logger.LOGE(GetStoreName()+"[nameAuthenticationAction] if channel has name function,please not call ",true);

        isNameAuthentication = true;
        userType = 4;
        excuteNextAction();
    }

    /**
     * An unknown id reports failure with only the index set, and nothing is queued.
     */
    public final void purchase(String id) {
        Item item = mProduct.getItem(id);
        if (item == null) {
            Logger.LOGE("item error[item is null]" + id);
            GameItem productItem = new GameItem();
            productItem.index = id;
            mCallback.onPurchaseFailedCallBack(productItem);
        } else {
            purchase(item);
        }
    }

    /**
     * Overwrites the configured price and name on the looked-up item before queuing; the price has
     * to be text that Float.parseFloat accepts, since excuteAction parses it.
     */
    public final void purchase(String id, String price, String name) {
        Item item = mProduct.getItem(id);
        item.sProductPrice = price;
        item.sProductName = name;
        purchase(item);
    }

    /**
     * Queues Login if not logged in, then checkNameAuthen if needed, then Purchase, so FIFO order
     * runs them in that order; a state already waiting is not added twice.
     */
    public final void purchase(Item item) {
        if( mLoginState == LoginState.eNotLogin){
            setAction(ActionState.Login,Const.LoginType.LOGIN_HUAWEI_OPTIONAL);
        }
        if (!isNameAuthentication) {
            setAction(ActionState.checkNameAuthen, null);
        }
        setAction(ActionState.Purchase, item);
    }

    /**
     * Base version only cancels the resume order check; overrides do the store purchase.
     */
    protected void purchaseAction(Item item) {
        if (resumeCheckTimer != null) {
            resumeCheckTimer.cancel();
        }
    }

    /**
     * Records a pending order and persists the whole map at once.
     */
    public void addRequestId(String requestId, String goodsid) {
        CheckPayRequestIdmap.put(requestId, goodsid);
        SharedPreferencesUtil.putHashMapData(UNCHECKPAYREQUESTID, CheckPayRequestIdmap);
    }

    protected void removeRequestId(String requestId) {
        CheckPayRequestIdmap.remove(requestId);
        SharedPreferencesUtil.putHashMapData(UNCHECKPAYREQUESTID, CheckPayRequestIdmap);
    }

    /**
     * Asks the server about every stored order. Without Initialise it queues Init and then
     * SupplementPurchase instead. Otherwise a new thread does the network work over a copy of the
     * map.
     */
    public void supplementPurchase() {
        if (mCallback == null || mActivity == null) {
            Logger.LOGE("init fail. please check if not Initialise.", true);
            setAction(ActionState.Init, null);
            setAction(ActionState.SupplementPurchase, null);
        } else {
            if (!mIsSupplement) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.LOGE("start supplement!");
                        // The copy lets removeRequestId on the UI thread change the live map while
                        // this loop runs.
                        Map<String, String> checkpaymapCopy = new HashMap<String, String>();
                        checkpaymapCopy.putAll(CheckPayRequestIdmap);
                        Iterator<Map.Entry<String, String>> it = checkpaymapCopy.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            final String reqId = entry.getKey();
                            Logger.LOGI("requid:" + reqId, true);

                            ContentValues content = new ContentValues();
                            String channel = Utils.getCurrentChannel(mActivity);
                            SecureRandom random = new SecureRandom();

                            // The random number is both sent and signed, so each request signs
                            // different text.
                            String rand = "" + random.nextInt();
                            content.put("userID", mUUid);
                            content.put("requestId", reqId);
                            content.put("channel", channel);
                            content.put("rand", rand);
                            // Signed text is requestId=<id>&<rand>, for example requestId=A1&-5123
                            // for id A1 and random -5123; the server receives id and rand as
                            // separate fields along with the RSA signature.
                            String data = "requestId=" + reqId + "&" + rand;
                            String url = mE2WSupplementUrl;
                            String privateKey = ConfigParam.getInstance(mActivity).E2WSupplementPirvateKey;
                            String sign = Utils.rsaSign(data, privateKey);
                            content.put("sign", sign);
                            content.put("appid", ConfigParam.getInstance(mActivity).SKU);

                            String req = Utils.httpPost(url, content);
                            Logger.LOGD("req-" + req);
                            final String goodsid = entry.getValue();
                            // A null or empty reply skips this order, which stays stored for the
                            // next query.
                            if (req != null && !req.isEmpty()) {
                                JSONTokener jsonTokener = new JSONTokener(req);
                                try {
                                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                    if (jsonObject != null) {
                                        int code = jsonObject.getInt("code");
                                        // Code 0 confirms the order: success is reported and the
                                        // stored id deleted on the UI thread. Code 1 and any other
                                        // code report failure and keep the stored id, since
                                        // it.remove only touches the local copy.
                                        if (code == 0) {
                                            it.remove();

                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GameItem item = new GameItem();
                                                    item.index = goodsid;
                                                    item.cpOrderID = reqId;
                                                    mCallback.onSupplementPurchaseSuccessCallBack(item);
                                                    removeRequestId(reqId);
                                                }
                                            });
                                        } else if (code == 1) {
                                            String msg = jsonObject.getString("msg");
                                            Logger.LOGI(code + "[" + msg + "]");
                                            it.remove();
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GameItem item = new GameItem();
                                                    item.index = goodsid;
                                                    item.cpOrderID = reqId;
                                                    mCallback.onSupplementPurchaseFailedCallBack(item, code + "", msg);
                                                }
                                            });
                                        } else {
                                            final String msg = jsonObject.getString("msg");
                                            Logger.LOGD(code + "[" + msg + "]");

                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GameItem item = new GameItem();
                                                    item.index = goodsid;
                                                    item.cpOrderID = reqId;
                                                    mCallback.onSupplementPurchaseFailedCallBack(item, code + "", msg);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    // A reply that isn't a JSON object, or lacks code or msg, is
                                    // logged and the loop goes on with the next order.
                                    e.printStackTrace();
                                    Logger.LOGE(e.toString(), true);
                                }
                            }
                        }
                    }
                }).start();
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "查询中，请稍候...", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks one order, used for the running purchase after the app comes back. Code 0 reports
     * success, forgets the stored id and advances; any other code or a parse error reports failure
     * and clears the queue. A null or empty reply reports nothing and leaves the Purchase step
     * running.
     */
    protected void supplementPurchase(final GameItem purchaseitem) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues content = new ContentValues();
                content.put("userID", mUUid);
                content.put("requestId", purchaseitem.cpOrderID);
                content.put("channel", Utils.getCurrentChannel(mActivity));
                SecureRandom random = new SecureRandom();
                String rand = String.valueOf(random.nextInt());

                content.put("rand", rand);
                String data = "requestId=" + purchaseitem.cpOrderID + "&" + rand;
                String url = mE2WSupplementUrl;
                String privateKey = ConfigParam.getInstance(mActivity).E2WSupplementPirvateKey;
                String sign = Utils.rsaSign(data, privateKey);
                content.put("sign", sign);
                content.put("appid", ConfigParam.getInstance(mActivity).SKU);

                String req = Utils.httpPost(url, content);
                Logger.LOGD("req-" + req);
                if (req != null && !req.isEmpty()) {
                    JSONTokener jsonTokener = new JSONTokener(req);
                    try {
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        if (jsonObject != null) {
                            int code = jsonObject.getInt("code");
                            if (code == 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallback.onPurchaseSuccessCallBack(purchaseitem);
                                        removeRequestId(purchaseitem.cpOrderID);
                                        excuteNextAction();
                                    }
                                });
                            } else {
                                // This failure path runs on the worker thread, while the success
                                // path above runs on the UI thread.
                                mCallback.onPurchaseFailedCallBack(purchaseitem);
                                clearNextAction();
                            }
                        }
                    } catch (Exception e) {
                        Logger.LOGE("purchase supplement err-" + e.toString(), true);
                        mCallback.onPurchaseFailedCallBack(purchaseitem);
                        clearNextAction();
                    }
                }
            }
        }).start();
    }

    public void RedeemCode(final String redeemCode) {
        RedeemCode(redeemCode,false);
    }

    /**
     * Does the network request on the calling thread; the redeem dialog calls it from a worker
     * thread. The sign is the MD5 of the exchange token followed by the code.
     */
    public void RedeemCode(final String redeemCode,boolean callbackString) {
        String prKey = ConfigParam.getInstance(mActivity).E2WExchangeToken + redeemCode;
        String sign = Utils.encryptionMD5(prKey);

        ContentValues content = new ContentValues();
        content.put("appid", ConfigParam.getInstance(mActivity).E2WExchangeAppid);
        content.put("sign", sign);
        content.put("cdkey", redeemCode);
        content.put("channel", Utils.getCurrentChannel(mActivity));
        Logger.LOGD("RedeemCode-" + redeemCode + " sign-" + sign);

        String url = ConfigParam.getInstance(mActivity).E2WExchangeUrl;
        String log = Utils.httpPost(url, content);
        // A null reply ends without any callback.
        if (log != null) {
            JSONTokener jsonParser = new JSONTokener(log);
            try {
                JSONObject Parameter = (JSONObject) jsonParser.nextValue();
                String errorcodeString = Parameter.getString("code");
                if (errorcodeString.equalsIgnoreCase("0")) {
                    JSONArray jArroy = Parameter.getJSONArray("msg");
                    int nNum = jArroy.length();
                    // With callbackString and more than one entry, the whole msg array goes out as
                    // one string. Otherwise each entry is a JSON object whose pairs are reported
                    // one per callback, e.g. {"gold":"100"} gives (gold, 100).
                    if(nNum  > 1 && callbackString)
                    {
                        mCallback.onExchangeSuccessCallBack(jArroy.toString());
                    }
                    else {
                        for (int i = 0; i < nNum; i++) {
                            String strkey = jArroy.getString(i);
                            JSONObject jsonObject = new JSONObject(strkey);
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                String num = jsonObject.getString(key);
                                // Result is discarded; only a whole-number value passes, and
                                // anything else throws NumberFormatException before that pair is
                                // reported.
                                Integer.parseInt(num);
                                mCallback.onExchangeSuccessCallBack(key, num);
                            }
                        }
                    }
                } else {
                    String errorMsg = Parameter.getString("msg");
                    mCallback.onExchangeFailedCallBack(errorcodeString, errorMsg);
                    Logger.LOGI("exchange errcode-" + errorcodeString + errorMsg);
                }
            } catch (JSONException e) {
                Logger.LOGI("exchange err-" + e);
                // An unparsable reply is reported as code -1001.
                mCallback.onExchangeFailedCallBack("-1001", "json err");
            }
        }
    }

    /**
     * redeem, redeem(url) and exchange only fill the missing arguments from ConfigParam and end in
     * message 3.
     */
    public void redeem() {
        if (mCallback == null || mActivity == null) {
            Logger.LOGE("init fail. please check if not Initialise.", true);
        } else {
            String exchangeUrl = ConfigParam.getInstance(mActivity).E2WExchangeUrl;
            redeem(exchangeUrl);
        }
    }

    public void redeem(String exchangeUrl) {
        if (mCallback == null || mActivity == null) {
            Logger.LOGE("init fail. please check if not Initialise.", true);
        } else {
            String appid = ConfigParam.getInstance(mActivity).E2WExchangeAppid;
            String accesstoken = ConfigParam.getInstance(mActivity).E2WExchangeToken;
            exchange(appid, accesstoken, exchangeUrl);
        }
    }

    /**
     * Posts message 3 with the arguments, so the code-input dialog is built by the handler.
     */
    public void exchange(String appid, String accesstoken, String exchangeUrl) {
        if (mCallback == null || mActivity == null) {
            Logger.LOGE("init fail. please check if not Initialise.", true);
        } else {
            Message msg = mHandler.obtainMessage();
            msg.what = 3;

            final Const.ExchangeParam ep = new Const.ExchangeParam();
            ep.appid = appid;
            ep.accesstoken = accesstoken;
            ep.exchangeUrl = exchangeUrl;
            ep.callback = mCallback;

            msg.obj = ep;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts a confirm dialog to the decor view; confirming finishes the activity and kills the
     * process.
     */
    public void exitGame() {
        if (mCallback == null || mActivity == null) {
            Logger.LOGE("init fail. please check if not Initialise.", true);
        } else {
            mActivity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("确认退出吗?");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }
    /**
     * Same dialog, but confirming finishes each activity in a before killing the process; a null
     * list shows nothing. The dialog is built on mActivity, so Initialise has to have run.
     */
    public void exitGame(ArrayList<Activity> a) {
        if( a!= null ){
            mActivity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("确认退出吗?");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            for (int i =0;i<a.size();i++)  {
                                a.get(i).finish();

                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Plain Handler bound to the Looper of the thread that constructs this wrapper; message 1
     * fetches parameters, 2 shows a splash image and 3 opens the redeem dialog.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1: {
                    final String sku = (String) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The network fetch runs on a worker thread and is given this handler
                            // as well.
                            Utils.getParamUrl(mActivity, mHandler, sku, mCallback);
                        }
                    }).start();
                }
                break;

                // Splash chain: arg1 is the image index, so 0 loads e2wsdk_splash.png and 2 loads
                // e2wsdk_splash2.png. Each image stays about 3 s and is removed 300 ms later as
                // the next index is posted; the first missing asset ends the chain and sets
                // mIsSplash.
                case 2: {

                    final Activity activity = (Activity) msg.obj;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    final int count = msg.arg1;
                    String name = "e2wsdk_splash.png";
                    if (count > 0) {
                        name = "e2wsdk_splash" + count + ".png";
                    }

                    InputStream in = null;
                    try {
                        in = activity.getResources().getAssets().open(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (in == null) {
                        mIsSplash = true;
                    } else {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        try {
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {
                                final ImageView image = new ImageView(activity);
                                image.setImageBitmap(bitmap);
                                activity.addContentView(image, params);
                                image.setScaleType(ScaleType.CENTER_CROP);

                                // The sleep runs off the UI thread, so the splash stays visible
                                // without blocking it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1000 * 3);
                                        } catch (InterruptedException e) {e.printStackTrace();}

                                        activity.getWindow().getDecorView().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewGroup vg = (ViewGroup) image.getParent();
                                                vg.removeView(image);
                                            }
                                        }, 300);

                                        activity.getWindow().getDecorView().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Posts the next index through the handler, so the
                                                // chain continues until an asset is missing.
                                                Message msg = mHandler.obtainMessage();
                                                msg.what = 2;
                                                msg.obj = activity;
                                                msg.arg1 = count + 1;
                                                mHandler.sendMessage(msg);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                    }
                }
                break;

                // Builds the redeem dialog on the UI thread, with input limited to 10 characters
                // and no cancel by back press or outside touch.
                case 3: {

                    final ExchangeParam ep = (ExchangeParam) msg.obj;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final EditText inputServer = new EditText(mActivity);
                            inputServer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle("请输入兑换码:").setView(inputServer).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The cancel callback fires on a new worker thread.
                                            ep.callback.onExchangeCancelCallBack();
                                        }
                                    }).start();
                                }
                            });
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // RedeemCode reads its URL, app id and token from
                                            // ConfigParam, not from ep; here ep supplies only the
                                            // cancel callback.
                                            RedeemCode(inputServer.getText().toString());
                                        }
                                    }).start();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                }
                break;
            }
        }
    };

    /**
     * Order id is a 17-digit timestamp to the millisecond, then a random 0 to 9999, then the text
     * 10000, since key is a String. Example: random 42 makes the id end in 4210000; total length
     * is 23 to 26 characters.
     */
    protected String getOutTradeNoIn() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        SecureRandom r = new SecureRandom();
        key = key + r.nextInt(10000);
        key = key + 10000;
        return key;
    }

    /**
     * Age bands: 0 stays 0, below 8 is 1 (negatives too), 8 to 15 is 2, 16 and 17 are 3, anything
     * else is 4. Example: 12 gives 2, 17 gives 3, 30 gives 4.
     */
    protected void SetUserType(int userAge) {
        if (userAge == 0) {
            userType = 0;
        } else if (userAge < 8) {
            userType = 1;
        } else if (userAge >= 8 && userAge < 16) {
            userType = 2;
        } else if (userAge == 16 || userAge == 17) {
            userType = 3;
        } else {
            userType = 4;
        }
    }

    protected ActionState getCurrentstate() {
        return mAction;
    }

    /**
     * Empty is ignored. When idle with an empty queue, the step starts at once; otherwise it is
     * appended unless the same state already waits, in which case the new paramData is dropped.
     * Only the queue is searched, so a step equal to the running one can still be queued.
     */
    protected void setAction(ActionState nextAction, Object paramData) {
        Logger.LOGD("setAction-" + nextAction + "-traget action-" + getCurrentstate());
        if (nextAction != ActionState.empty) {
            if (mAction != ActionState.empty || mActionQueue.size() != 0) {
                Iterator<ActionItem> iterator = mActionQueue.iterator();
                while (iterator.hasNext()) {
                    ActionItem targetaction = iterator.next();
                    if (targetaction.mState == nextAction) {
                        return;
                    }
                }
                mActionQueue.offer(new ActionItem(nextAction, paramData));
                if (mAction == ActionState.empty) {
                    excuteNextAction();
                }
            } else {
                excuteAction(new ActionItem(nextAction, paramData));
            }
        }
    }

    protected void excuteNextAction() {
        Logger.LOGD("excuteNextAction-" + mAction + "--" + Log.getStackTraceString(new Throwable()));

        // mAction is read before the reset below: finishing the real-name step logs the user into
        // AntiAddictionKit, and finishing a purchase stops the resume order check.
        if(mAction == ActionState.checkNameAuthen){
            AntiAddictionKit.login(mUUid, userType);
        }
        if(mAction == ActionState.Purchase){
            closeCheckpurchaseTimer();
        }
        // The running action is over, so the next one starts even when it has the same state.
        mAction = ActionState.empty;
        if (mActionQueue.size() > 0) {
            excuteAction(mActionQueue.poll());
        }
    }
    /**
     * Ends the running step and drops everything waiting, reporting each one: queued purchases
     * fail with their index, logins and licence checks fail, a queued SupplementPurchase runs
     * supplementPurchase() now, and other states are dropped silently.
     */
    protected void clearNextAction() {
        Logger.LOGD("clearNextAction-" + mAction + "--" + Log.getStackTraceString(new Throwable()));
        // Leaving the real-name step this way logs the user out of AntiAddictionKit.
        if(mAction == ActionState.checkNameAuthen){
            AntiAddictionKit.logout();
        }
        if(mAction == ActionState.Purchase){
            closeCheckpurchaseTimer();
        }
        mAction = ActionState.empty;
        for (ActionItem targetaction:mActionQueue){
            Logger.LOGD("clearAction-" + targetaction.mState);
            switch(targetaction.mState){
                case Purchase:
                {
                    Item purchaseitem = (Item) targetaction.mParamdata;
                    Const.GameItem reitem = new GameItem();
                    reitem.index = purchaseitem.sProductIndex;
                    mCallback.onPurchaseFailedCallBack(reitem);
                }
                break;
                case Login:
                    mCallback.onLoginFailedCallBack();
                    break;
                case SupplementPurchase:
                    supplementPurchase();
                    break;
                case CheckLience:
                    mCallback.onLicenseFailed();
                    break;
            }
        }
        // A new list replaces the queue the loop above walked.
        mActionQueue = new LinkedList<ActionItem>();
    }

    /**
     * Sets mAction and dispatches; the guard skips a step whose state is already running.
     */
    private void excuteAction(ActionItem nextAction) {
        if( mAction != nextAction.mState ) {
            mAction = nextAction.mState;

            switch (mAction) {
                case empty:
                    break;
                case PricacyPllicy:
                    PricacyPllicy();
                    break;
                case PermissionRequest:
                    PermissionRequest();
                    break;
                case CheckPermission:
                    CheckPermission((Boolean) nextAction.mParamdata);
                    break;
                case Init:
                    InitSDK();
                    break;
                case CheckLience:
                    checkLienceAction();
                    break;
                case Login:
                    loginAction((Const.LoginType) nextAction.mParamdata);
                    break;
                case Logout:
                    logoutAction();
                    break;
                case Purchase:

                    // Adults skip the pay-limit check. Others get a fresh order id and the price
                    // in cents; for example, price 0.99 gives 0.99f*100, rounded to 99. The kit's
                    // callback then purchases on 1020 or fails on 1025.
                    if( userType == 4 ){
                        purchaseAction((Item) nextAction.mParamdata);
                    }else {
                        tmpPurchaseItem = (Item) nextAction.mParamdata;
                        mPurchaseItem = new GameItem();
                        mPurchaseItem.cpOrderID = getOutTradeNoIn();
                        mPurchaseItem.index = tmpPurchaseItem.sProductIndex;
                        mPurchaseItem.name = tmpPurchaseItem.sProductName;
                        mPurchaseItem.price = Float.parseFloat(tmpPurchaseItem.sProductPrice);
                        AntiAddictionKit.checkPayLimit(Math.round(mPurchaseItem.price * 100));
                    }

                    break;
                case SupplementPurchase:
                    supplementPurchase();
                    break;
                case checkNameAuthen:
                    // No login happened: mAction is reset first, so clearNextAction does not log
                    // out of AntiAddictionKit, and then every waiting step is failed.
                    if (mLoginState == LoginState.eNotLogin) {
                        mAction = ActionState.empty;
                        clearNextAction();
                    } else {
                        nameAuthenticationAction();
                    }
                    break;
                default:
                    // Only Exchange reaches this case; it just moves on to the next step.
                    excuteNextAction();
                    break;
            }
        }
    }

    /**
     * Cancels a pending resume order check; the field itself is left as it is.
     */
    protected void closeCheckpurchaseTimer(){
        if (resumeCheckTimer != null) {
            resumeCheckTimer.cancel();
        }
    }
}
