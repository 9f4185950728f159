/*
 * Connects the wrapper's login, real-name check, payment and lifecycle hooks to the HMS game,
 * account and in-app purchase services. InitSDK must run first, because it builds the apiClient
 * that the real-name check and the floating window use. Login opens the account sign-in screen.
 * onActivityResult then loads the player, marks the wrapper logged in and checks billing, which
 * loads verified owned purchases into itemlist. A purchase creates a priced purchase intent,
 * checks its signature, opens the payment screen, and onActivityResult checks the result before
 * reporting it. Async callbacks share mPurchaseItem, priceType, isOwned and itemlist, and each
 * flow ends in excuteNextAction or clearNextAction.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.antiaddiction.sdk.AntiAddictionKit;
import com.mellevex.statistics.WrapperStatistics;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.huawei.hms.jos.JosAppsClient;
import com.huawei.hms.jos.games.Games;
import com.huawei.hms.jos.games.PlayersClient;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.jos.games.player.PlayerExtraInfo;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.game.CertificateIntentResult;
import com.huawei.hms.support.api.game.HuaweiGame;
import com.huawei.hms.support.api.game.PlayerCertificationInfo;
import com.huawei.hms.support.api.game.ShowFloatWindowResult;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for HMS devices. Every service call here is asynchronous, so results come back through
 * task listeners, ResultCallbacks or onActivityResult. Each outcome has to call either
 * excuteNextAction or clearNextAction, or the wrapper's queued action is never released.
 */
public class ActivityHuawei extends BaseWrapper{
    /**
     * Request codes passed to startActivityForResult and startResolutionForResult.
     * onActivityResult picks its branch by these values, so each must stay distinct. REQ_CODE_BUY
     * shares the purchase branch with REQ_CODE_BUYWITHPRICE.
     */
    private static final int REQ_CODE_BUYWITHPRICE = 4001;
    private static final int REQ_CODE_BUY = 4002;
    private static final int REQ_CODE_PLAYER_CERTIFICATION = 1000;
    private static final int REQ_CODE_CONTINUE = 4005;//处理未完成购买ID
    private static final int SIGN_IN_INTENT = 3000;

    public HuaweiApiClient apiClient;
    /**
     * Starts true and is set false only when isEnvReady fails with 60054. After that,
     * purchaseAction shows the support dialog instead of starting a payment.
     */
    boolean isSupportBilling = true;//是否支持计费
    /**
     * Holds the continuation token from the last successful getPurchases call. Only the first page
     * of owned purchases is requested.
     */
    private String continuationToken = "";
    /**
     * JSON purchase data strings of owned consumables whose signature passed CipherUtil.doCheck.
     * getPurchases replaces the whole list, and both supplementPurchase methods consume entries
     * and remove them.
     */
    private List<String> itemlist = new ArrayList<String>();
    AppUpdateClient checkUpdateClient;
    /**
     * Product type of the most recent purchase. onActivityResult reads it to decide whether the
     * bought item must be consumed, so it has to be set before the payment screen opens.
     */
    private int priceType = ConfigProducts.PRODUCT_TYPE_CONSUMABLE;
    PlayersClient playersClient = null;
    Player currentPlayer = null;
    /**
     * Time of the last GAMEBEGIN event sent by submitPlayerEvent. It is used to send at most one
     * such event every fifteen minutes.
     */
    Date lastSubTime;
    /**
     * True between onResume and onPause. loginAction refuses to sign in while it is false, so a
     * login requested in the background fails at once.
     */
    private boolean isGaming = false;
    /**
     * Marks a purchase that ended with 60051 (item already owned). getPurchases clears it and then
     * settles that purchase with a success or a failure callback.
     */
    private boolean isOwned = false;
    /**
     * Set when the player is known to be an adult, or when event submission is not available.
     * While true, the GAMEBEGIN and GAMEEND player events are skipped.
     */
    private boolean isAudlt = false;

    @Override
    public void Initialise(Activity activity, Callback.CallbackListener callback) {
        super.Initialise(activity, callback);
    }
    
    @Override
    public void InitSDK() {
        super.InitSDK();
        // The JosApps client is initialised before the api client and the update client are
        // created from the same activity.
        JosAppsClient appsClient = JosApps.getJosAppsClient(mActivity, null);
        appsClient.init();

        // apiClient创建，以下使用游戏服务的场景需要使用Builder中增加的Api
        apiClient = new HuaweiApiClient.Builder(mActivity)
                .addApi(HuaweiGame.GAME_API)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        Logger.LOGD("HuaweiApiClient-onConnected");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Logger.LOGD("HuaweiApiClient-onConnectionSuspended-"+cause);

                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Logger.LOGD("HuaweiApiClient-onConnectionSuspended-"+connectionResult.getErrorCode()+" "+connectionResult.getErrorMessage());
                    }
                }).build();

        // 建立连接
        apiClient.connect(mActivity);
//初始化自动更新检查
        checkUpdateClient = JosApps.getAppUpdateClient(mActivity);
        // Asks the app gallery whether an update exists. Only onUpdateInfo acts on the answer; the
        // store and market callbacks ignore it.
        checkUpdateClient.checkAppUpdate(mActivity, new CheckUpdateCallBack() {
            @Override
            public void onUpdateInfo(Intent intent) {
                if (intent != null) {
                    // The update SDK returns its result as intent extras. These values are read
                    // only for the log line below; they do not steer the flow.
                    int status = intent.getIntExtra("status", -1);

                    int rtnCode = intent.getIntExtra("failcause", -1);
                    String rtnMessage = intent.getStringExtra("failreason");
                    boolean isExit = intent.getBooleanExtra("compulsoryUpdateCancel", false);

                    int buttonStatus = intent.getIntExtra("buttonstatus", - 1);

                    Serializable info = intent.getSerializableExtra("updatesdk_update_info");

                    // The update dialog is shown only when the extra holds an ApkUpgradeInfo. An
                    // intent without one produces no dialog and no log.
                    if (info instanceof ApkUpgradeInfo) {
                        ApkUpgradeInfo updateInfo = (ApkUpgradeInfo) info;
                        checkUpdateClient.showUpdateDialog(ActivityHuawei.this.mActivity, updateInfo,
                                false); //显示更新信息弹窗
                        // 更新信息updateInfo
                        updateInfo.toString();
                        Logger.LOGD("onUpdateInfo status: " + status +",failcause: " + rtnCode +
                                ",isExit: " + isExit + ",updateInfo: " + info.toString());
                    }

                }
            }

            @Override
            public void onMarketInstallInfo(Intent intent) {
            }

            @Override
            public void onUpdateStoreError(int responseCode) {
            }

            @Override
            public void onMarketStoreError(int responseCode) {
            }
        });
        // Releases the queued action straight away. The api client connection and the update check
        // continue in the background, so later callers must not assume apiClient is already
        // connected.
        excuteNextAction();
    }

    @Override
    public void loginAction(final Const.LoginType loginType) {
        super.loginAction(loginType);
        // Sign-in is started only while the game is in the foreground. Otherwise the caller gets a
        // login failure and the queued action is dropped.
        if(!isGaming){
            mCallback.onLoginFailedCallBack();
            clearNextAction();
            return;
        }
        // Builds the game-scoped auth parameters and launches the sign-in screen. The result
        // returns to onActivityResult under SIGN_IN_INTENT, where the account is parsed.
        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME).createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(mActivity, authParams);
        mActivity.startActivityForResult(service.getSignInIntent(), SIGN_IN_INTENT);
    }

    @Override
    public void nameAuthenticationAction() {
        // Asks HMS for the player's real-name status through apiClient. A null result or a null
        // status drops the queued action, so the caller gets no success.
        HuaweiGame.HuaweiGameApi.getPlayerCertificationInfo(apiClient).setResultCallback(new ResultCallback<PlayerCertificationInfo>() {
            @Override
            public void onResult(PlayerCertificationInfo result) {
                if (result == null) {
                    Wrapper.getInstance().clearNextAction();
                    return;
                }
                Status status = result.getStatus();
                if (status == null) {
                    Wrapper.getInstance().clearNextAction();
                    return;
                }
                int retCode = status.getStatusCode();
                switch (retCode) {
                    // A status of 0 carries the age flag. A flag of -1 means not certified and
                    // starts the certification screen. A flag of 0 marks a certified minor with
                    // user type 16. A flag of 1 marks a certified adult with user type 19. Any
                    // other value drops the queued action.
                    case 0:
                        int hasAdult = result.hasAdault();
                        if (hasAdult == -1) {
                            Logger.LOGI("未实名认证", true);
                            Certification();
                        } else if (hasAdult == 0) {
                            Logger.LOGI("已实名认证，用户未成年", true);
                            isNameAuthentication = true;
                            isAudlt = false;
                            SetUserType(16);
                            Wrapper.getInstance().excuteNextAction();
                        } else if (hasAdult == 1) {
                            Logger.LOGI("已实名认证，用户已成年", true);
                            isNameAuthentication = true;
                            SetUserType(19);
                            Wrapper.getInstance().excuteNextAction();
                            isAudlt = true;
                        } else {
                            Wrapper.getInstance().clearNextAction();
                        }
                        break;
                    case 7001:
                        message("游戏进程异常或华为移动服务进程异常,请重新启动游戏！");
                        Wrapper.getInstance().clearNextAction();
                        break;
                    // In a region without game service, the player is treated as a certified
                    // adult, user type 19, so that play can go on.
                    case 7006:
                        message("当前区域不提供游戏服务，请尝试升级华为移动服务或使用华为手机！");
                        Wrapper.getInstance().clearNextAction();
                        isNameAuthentication = true;
                        isAudlt = true;
                        SetUserType(19);
                        excuteNextAction();
                        break;
                    default:
                        Wrapper.getInstance().clearNextAction();
                }
            }
        });
    }

    /**
     * Asks HMS for the certification screen intent and opens it under
     * REQ_CODE_PLAYER_CERTIFICATION. The outcome is handled in onActivityResult.
     */
    private void Certification() {
        HuaweiGame.HuaweiGameApi.getPlayerCertificationIntent(apiClient).setResultCallback(new ResultCallback<CertificateIntentResult>() {
            @Override
            public void onResult(CertificateIntentResult getCtfIntentRst) {
                if (getCtfIntentRst == null) {
                    clearNextAction();
                    return;
                }

                // 0 means an intent is available to launch. 7016 means the player is already
                // certified, so they are set up as an adult. Any other code drops the queued
                // action and is logged.
                int rstCode = getCtfIntentRst.getStatus().getStatusCode();
                if (rstCode == 0) {
                    Logger.LOGE("GetCtfIntent success, Start intent", true);
                    Intent startIntent = getCtfIntentRst.getCertificationIntent();
                    if (startIntent != null) {
                        mActivity.startActivityForResult(startIntent, REQ_CODE_PLAYER_CERTIFICATION);
                    } else {
                        clearNextAction();
                    }
                } else if (rstCode == 7016) {
                    //7016:用户已经被实名认证
                    isNameAuthentication = true;
                    isAudlt = true;
                    SetUserType(19);
                    excuteNextAction();
                } else {
                    clearNextAction();
                    Logger.LOGE("getPlayerCertificationIntent err code-" + rstCode, true);
                }

            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Marks the foreground state before the null check, so loginAction is allowed again even
        // when init has not yet run.
        isGaming = true;
        if(mActivity == null || apiClient == null){
            return;
        }
        // With a live connection, the floating window is shown at once; the result code is only
        // logged.
        if(apiClient != null && apiClient.isConnected()) {
            PendingResult<ShowFloatWindowResult> pendingRst = HuaweiGame.HuaweiGameApi.showFloatWindow(apiClient, mActivity);
            pendingRst.setResultCallback(new ResultCallback<ShowFloatWindowResult>() {
                @Override
                public void onResult(ShowFloatWindowResult showFloatWindowResult) {
                    int code = showFloatWindowResult.getStatus().getStatusCode();
                    Logger.LOGD("if showFloatWindowResult code:" + code);
                }

            });
        }else{
            // Without a connection, the client reconnects and the connection callbacks are
            // replaced, so the floating window is shown once onConnected fires. The callbacks
            // given in InitSDK are overwritten by this.
            apiClient.connect(mActivity);
            apiClient.setConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected() {
                    Logger.LOGD("else apiClient isConnected:"+apiClient.isConnected());
                    PendingResult<ShowFloatWindowResult> pendingRst = HuaweiGame.HuaweiGameApi.showFloatWindow(apiClient, mActivity);
                    pendingRst.setResultCallback(new ResultCallback<ShowFloatWindowResult>() {
                        @Override
                        public void onResult(ShowFloatWindowResult showFloatWindowResult) {
                            int code = showFloatWindowResult.getStatus().getStatusCode();
                            Logger.LOGD("else showFloatWindowResult code:"+code);
                        }
                    });
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Logger.LOGD("else onConnectionSuspended code:"+i);
                }
            });
        }

        // For a logged-in player not known to be an adult, each resume reports a GAMEBEGIN event
        // with a fresh random UUID as the event id. The fifteen-minute limit in submitPlayerEvent
        // does not apply here.
        if(mLoginState == LoginState.eLogined && !isAudlt) {
            String uid = UUID.randomUUID().toString();
            Task<String> task = playersClient.submitPlayerEvent(currentPlayer.getPlayerId(), uid, "GAMEBEGIN");
            task.addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String jsonRequest) {
                    String sessionId = "";
                    try {
                        JSONObject jsonObject = new JSONObject(jsonRequest);
                        // The event response is JSON whose transactionId is used to fetch the
                        // player's extra info. That info is only logged; a parse failure is caught
                        // and logged.
                        sessionId = jsonObject.getString("transactionId");
                        Task<PlayerExtraInfo> task = playersClient.getPlayerExtraInfo(sessionId);
                        task.addOnSuccessListener(new OnSuccessListener<PlayerExtraInfo>() {
                            @Override
                            public void onSuccess(PlayerExtraInfo extra) {
                                if (extra != null) {
                                    Logger.LOGD("IsRealName: "+extra.getIsRealName()+", IsAdult: "+extra.getIsAdult()+", PlayerId: "+extra.getPlayerId()+", PlayerDuration: "+extra.getPlayerDuration());
                                }else{
                                    Logger.LOGE("Player extra info is empty.",true);

                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (e instanceof ApiException) {
                                    String result ="rtnCode:" + ((ApiException) e).getStatusCode();
                                    Logger.LOGE("ExtraInfo err-"+result,true);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Logger.LOGE("parse jsonArray meet json exception" + e, true);
                    }

                    Logger.LOGI("submitPlayerEvent traceId: " + jsonRequest);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if(e instanceof ApiException){
                        int reCode = ((ApiException) e).getStatusCode();
                        String result ="rtnCode:"+reCode;
                        Logger.LOGE("[onResume]submitPlayerEvent fail-"+result,true);
                    }

                }
            });
        }
    }

    /**
     * Sends a GAMEBEGIN event after login. It is skipped when there is no player or the player is
     * an adult. It is also skipped when the previous send was less than fifteen minutes ago.
     */
    private void submitPlayerEvent(){
        if(currentPlayer == null || isAudlt){
            return;
        }
        // Fifteen minutes is 1000*60*15 = 900000 ms. If the last send was at 10:00:00, every call
        // before 10:15:00 returns here, and the first call after that sends again.
        if(lastSubTime!=null&&new Date(lastSubTime.getTime()+1000*60*15).after(new Date())){
            Logger.LOGD(new Date(lastSubTime.getTime()+1000*60*15)+"-after");
            return;
        }
        // The timestamp is set before the async call returns, so a failed submission still counts
        // against the fifteen-minute limit.
        lastSubTime = new Date();
        String uid = UUID.randomUUID().toString();
        Task<String> task = playersClient.submitPlayerEvent(currentPlayer.getPlayerId(), uid, "GAMEBEGIN");
        task.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String jsonRequest) {
                String sessionId = "";
                try {
                    JSONObject jsonObject = new JSONObject(jsonRequest);
                    sessionId = jsonObject.getString("transactionId");
                    Task<PlayerExtraInfo> task = playersClient.getPlayerExtraInfo(sessionId);
                    task.addOnSuccessListener(new OnSuccessListener<PlayerExtraInfo>() {
                        @Override
                        public void onSuccess(PlayerExtraInfo extra) {
                            if (extra != null) {
                                Logger.LOGD("IsRealName: "+extra.getIsRealName()+", IsAdult: "+extra.getIsAdult()+", PlayerId: "+extra.getPlayerId()+", PlayerDuration: "+extra.getPlayerDuration());
                            }else{
                                Logger.LOGE("Player extra info is empty.",true);

                            }

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (e instanceof ApiException) {
                                String result ="rtnCode:" + ((ApiException) e).getStatusCode();
                                Logger.LOGE("ExtraInfo err-"+result,true);
                            }
                        }
                    });
                } catch (JSONException e) {
                    Logger.LOGE("parse jsonArray meet json exception" + e, true);
                }

                Logger.LOGI("submitPlayerEvent traceId: " + jsonRequest);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(e instanceof ApiException){
                    int reCode = ((ApiException) e).getStatusCode();
                    String result ="rtnCode:"+reCode;
                    Logger.LOGE("[submitPlayerEvent]submitPlayerEvent fail-"+result,true);
                    // 互通用户无法提交游戏数据
                    if(reCode==7002||reCode==7006){
                        // These codes mean player events cannot be submitted for this account.
                        // Marking the player as a certified adult stops later GAMEBEGIN and
                        // GAMEEND submissions.
                        isNameAuthentication=true;
                        isAudlt = true;
                    }
                }

            }
        });

    }

    @Override
    public void onPause() {

        super.onPause();
        // Clearing this makes any loginAction before the next onResume fail at once.
        isGaming = false;
    
        // Hides the floating window when connected. When not connected, it only starts a
        // reconnect, so the window is not hidden on this pause.
        if(apiClient != null && apiClient.isConnected()) {
            Logger.LOGD("if into onPauseHideFloat apiClient isConnected:"+apiClient.isConnected());
            HuaweiGame.HuaweiGameApi.hideFloatWindow(apiClient, mActivity);
        }else{
            if(apiClient == null){
                return;
            }
            apiClient.connect(mActivity);
            Logger.LOGD("else into onPauseHideFloat:"+apiClient.isConnected());
        }
        // Pairs with the GAMEBEGIN sent in onResume and reports a GAMEEND event under a fresh
        // random UUID. Like onResume, it assumes playersClient and currentPlayer were set when
        // login succeeded.
        if(mLoginState == LoginState.eLogined && !isAudlt) {
            String uid = UUID.randomUUID().toString();
            Task<String> task = playersClient.submitPlayerEvent(currentPlayer.getPlayerId(), uid, "GAMEEND");
            task.addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String s) {
                    Logger.LOGI("submitPlayerEvent traceId: " + s);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if(e instanceof ApiException){
                        int reCode = ((ApiException) e).getStatusCode();
                        String result="rtnCode:"+reCode;
                        Logger.LOGE("[onPause]submitPlayerEvent fail-"+result,true);
                    }

                }
            });
        }

    }

    @Override
    public void purchaseAction(final ConfigProducts.Item item) {
        super.purchaseAction(item);
        // Billing was found unsupported in this region, so no payment is tried. A modal dialog
        // shows support contacts, and the purchase failure is reported only when the player
        // confirms.
        if(!isSupportBilling) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Below Lollipop the device's default dark dialog theme is used.
                    int theme = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        theme = android.R.style.Theme_Material_Dialog_Alert;
                    }
                    // 获取AlertDialog对象，此对象是一个提示框，内容包括：图标、标题、确定按钮
                    AlertDialog alertDialog = new AlertDialog.Builder(mActivity, theme).create();
                    alertDialog.setTitle("提示");
                    String privacy = "暂不支持支付，请联系客服！\n客服电话：4000000000\n客服邮箱：support@studio.example\n客服微信号1：studioapp\n客服微信号2：studio123\n客服QQ：10000000";
                    alertDialog.setMessage(privacy);
                    // 设置提示框的确定按钮内容，以及单击确定按钮触发的事件
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认",
                            new DialogInterface.OnClickListener() {

                                // Builds a minimal item holding only the product index, because
                                // mPurchaseItem is not filled on this path.
                                public void onClick(DialogInterface dialog, int which) {
                                    Const.GameItem _gameItem = new Const.GameItem();
                                    _gameItem.index = item.sProductIndex;
                                    mCallback.onPurchaseFailedCallBack(_gameItem);
                                    clearNextAction();
                                }
                            });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.LOGD("start purchase hw-" + item.sProductIndex, true);
                // mPurchaseItem is replaced on each purchase, and every later callback reports on
                // it. Starting a second purchase before the first finishes makes the first one's
                // results report on the second item.
                mPurchaseItem = new Const.GameItem();
                mPurchaseItem.cpOrderID = getCpOrederId();
                mPurchaseItem.index = item.sProductIndex;
                mPurchaseItem.name = item.sProductName;
                mPurchaseItem.price = Float.parseFloat(item.sProductPrice);

                // Without a login, a required login is started and this purchase fails at once.
                // The caller has to retry the purchase after login.
                if (mLoginState == LoginState.eNotLogin) {
                    login(Const.LoginType.LOGIN_HUAWEI_REQUIRED);
                    Logger.LOGE("pay fail: [not logined]", true);
                    mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                    return;
                }
                PurchaseIntentWithPriceReq request = new PurchaseIntentWithPriceReq();
                request.setProductId(item.sProductIndex);
                //支持  0（消耗型商品）
                //1（非消耗型商品）
                //2（可复购型商品）
                priceType = item.sProductType;
                // Remembered in the field so onActivityResult knows after payment whether the item
                // must be consumed.
                request.setPriceType(priceType);
                request.setCurrency("CNY");
                // Payload of user id, product id, CP order id and SKU, trimmed to 64 characters by
                // getextraData. It needs mPurchaseItem.cpOrderID, which is set above.
                request.setDeveloperPayload(getextraData(item.sUserId, item.sProductIndex));
                //sdkChannel值为常量1，表示联运sdk
                //sdkChannel值为常量4，表示非联运sdk
                request.setSdkChannel("1");
                request.setProductName(item.sProductName);
                // The price string is formatted to two decimals for the amount. For example, "6"
                // becomes "6.00" and "0.1" becomes "0.10". A non-numeric price throws here, as it
                // does in Float.parseFloat above.
                Double productPrice = Double.parseDouble(item.sProductPrice);
                DecimalFormat df = new DecimalFormat("0.00");
                String productPriceExport = df.format(productPrice);
                Logger.LOGD("purchase price-" + productPriceExport, true);
                request.setAmount(productPriceExport);
                request.setServiceCatalog("X6");
                request.setCountry("CN");

                // The payment attempt is recorded in statistics before the intent is created, so
                // failures later in the flow are still counted as attempts.
                WrapperStatistics.getInstance().tryPay(mPurchaseItem.index, mPurchaseItem.name, String.valueOf(mPurchaseItem.price), mPurchaseItem.cpOrderID);

                // Asks IAP for a payment intent at the given price. On success the response is
                // checked step by step, and any missing part reports a failure.
                Task<PurchaseIntentResult> task = Iap.getIapClient(mActivity).createPurchaseIntentWithPrice(request);
                task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        if (result == null) {
                            Logger.LOGD("[result == null]", true);
                            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                            clearNextAction();
                            return;
                        }
                        Status status = result.getStatus();
                        if (status == null) {
                            Logger.LOGD("[status == null]", true);
                            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                            clearNextAction();
                            return;
                        }

                        if (status.getResolution() == null) {
                            Logger.LOGD("[status.getResolution() == null]", true);
                            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                            clearNextAction();
                            return;
                        }

                        // The payment data and its signature must both be present before the
                        // signature check can run.
                        if (TextUtils.isEmpty(result.getPaymentSignature()) || TextUtils.isEmpty(result.getPaymentData())) {
                            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                            clearNextAction();
                            return;
                        }

                        // The payment data is checked against the configured IAP public key. Only
                        // a valid signature opens the payment screen, under REQ_CODE_BUYWITHPRICE.
                        boolean isSuccess = CipherUtil.doCheck(
                                result.getPaymentData(),
                                result.getPaymentSignature(),
                                ConfigParamEx.getInstance(mActivity).IAPPublic);

                        if (isSuccess) {
                            startResolutionForResult(mActivity, status, REQ_CODE_BUYWITHPRICE);

                        } else {
                            Logger.LOGE("pay check fail-", true);
                            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                            clearNextAction();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            int returnCode = apiException.getStatusCode();
                            // 60050:表示用户未登录，则需要先让用户登录
                            if (60050 == returnCode || 60055 == returnCode) {
                                // 60050 and 60055 have a resolution screen, which is opened under
                                // REQ_CODE_CONTINUE. This purchase is reported failed at once, and
                                // owned purchases already in itemlist are delivered through
                                // supplementPurchase.
                                Status status = apiException.getStatus();
                                startResolutionForResult(mActivity, status, REQ_CODE_CONTINUE);
                                Logger.LOGE("pay fail-return-" + returnCode, true);
                                mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                                supplementPurchase();
                            } else {
                                Logger.LOGE("pay fail-" + returnCode, true);
                                // 60051: 表示当前已持有该商品，欲购买商品已在其他渠道购买
                                // 对非消耗型商品需要进行这个错误码的判断，商品已购买，需要查询历史订单
                                if (returnCode == 60051) {
                                    // 60051 means the product is already held. isOwned tells
                                    // getPurchases to look for it among the owned purchases and
                                    // report success if it is found.
                                    isOwned = true;
                                    getPurchases();

                                } else {
                                    mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                                    clearNextAction();
                                }
                            }
                        } else {
                            Logger.LOGE("pay fail-" + e.getMessage(), true);
                            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                            clearNextAction();
                        }
                    }
                });
            }
        });
    }

  

    /**
     * Reads the purchase token from the purchase JSON and asks IAP to consume it, so a consumable
     * can be bought again. The result is only logged; callers do not wait for it.
     */
    private void consumePurchase(String purchaseData){
        Logger.LOGD("call consumePurchase");
        String purchaseToken = "";
        try {
            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(purchaseData);
            purchaseToken = inAppPurchaseDataBean.getPurchaseToken();
        } catch (JSONException e) {
        }
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(purchaseToken);
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(mActivity).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                // Consume success
                Logger.LOGD("consumePurchase success");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    Logger.LOGE("consumePurchase fail,returnCode: " + returnCode);
                } else {
                    // Other external errors
                    Logger.LOGE("external_error-" + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in result chains three async steps: parse the account, check billing, then load
        // the current player. Login succeeds only when the player loads.
        if (requestCode == SIGN_IN_INTENT) {
            if(data==null){
                Logger.LOGE("signin data null!", true);
                mCallback.onLoginFailedCallBack();
                clearNextAction();
                return;
            }
            Task<AuthHuaweiId> task = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            task.addOnSuccessListener(new OnSuccessListener<AuthHuaweiId>() {
                @Override
                public void onSuccess(AuthHuaweiId huaweiAccount) {
                    Logger.LOGE("login sucess-"+huaweiAccount.getUid());
                    // Started in parallel with loading the player. It decides isSupportBilling and
                    // refreshes itemlist with owned purchases.
                    isBillingSupported();
                    playersClient = Games.getPlayersClient(mActivity, huaweiAccount);
                    Task<Player> task = playersClient.getCurrentPlayer();
                    task.addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            // The player id becomes both the wrapper uid and mUUid. getextraData
                            // falls back to mUUid when a purchase has no user id.
                            currentPlayer = player;
                            mUser = new Const.GameUser();
                            mUser.uid = currentPlayer.getPlayerId();
                            mUser.uname = currentPlayer.getDisplayName();
                            mCallback.onLoginSuccessCallBack(mUser);
                            mUUid = mUser.uid;
                            mLoginState = LoginState.eLogined;
                            excuteNextAction();
                            submitPlayerEvent();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if(e instanceof ApiException){
                                Logger.LOGE("getCurrentPlayer err-"+((ApiException) e).getStatusCode());
                                mCallback.onLoginFailedCallBack();
                                clearNextAction();
                            }

                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Logger.LOGE("login fail-"+e);
                    mCallback.onLoginFailedCallBack();
                    clearNextAction();
                }
            });
        } else if(requestCode == REQ_CODE_BUYWITHPRICE || requestCode == REQ_CODE_BUY  ){
            // A null intent counts as a failed payment, because the result code cannot be read
            // without it.
            if(data==null){
                Logger.LOGE("data is null");
                mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                clearNextAction();
                return;
            }
            PurchaseResultInfo buyResultInfo = Iap.getIapClient(mActivity).parsePurchaseResultInfoFromIntent(data);
            // 60000 means the user cancelled. That goes through the cancel callback, not the
            // failure callback.
            if (buyResultInfo.getReturnCode() == 60000) {
                Logger.LOGE("user cancels payment");
                mCallback.onPurchaseCancelCallBack(mPurchaseItem);
                clearNextAction();
                return;
            }
            // As with createPurchaseIntentWithPrice's 60051, getPurchases delivers the held item.
            if (buyResultInfo.getReturnCode() == 60051) {
                Logger.LOGE("item already owned",true);
                // As in createPurchaseIntentWithPrice's 60051: getPurchases delivers the held item.
                isOwned = true;
                getPurchases();
                return;
            }
            // 0 means paid. The purchase data signature is checked again before anything is
            // granted.
            if (buyResultInfo.getReturnCode() == 0) {
                boolean success = CipherUtil.doCheck(buyResultInfo.getInAppPurchaseData(), buyResultInfo.getInAppDataSignature(),
                        ConfigParamEx.getInstance(mActivity).IAPPublic);
                if (success) {
                    // Only consumables are consumed right away. Subscriptions and non-consumables
                    // are only logged, so they stay owned.
                    if(priceType == ConfigProducts.PRODUCT_TYPE_CONSUMABLE){
                        consumePurchase(buyResultInfo.getInAppPurchaseData());
                        Logger.LOGE("consumable sucess-");
                    }else if(priceType == ConfigProducts.PRODUCT_TYPE_RENEWABLE_SUBSCRIPTION){
                        Logger.LOGE("Subscribe success");
                    }else if(priceType == ConfigProducts.PRODUCT_TYPE_NON_CONSUMABLE){
                        Logger.LOGE("Buy non consumable product");
                    }
                    Const.GameItem _gameItem = new Const.GameItem();
                    try {
                        // Only orderId is taken from the purchase data. If the data is not valid
                        // JSON, the purchase is reported failed even though payment went through.
                        JSONObject jsonObject = new JSONObject(buyResultInfo.getInAppPurchaseData());
                        _gameItem.orderID =jsonObject.optString("orderId");
                        mPurchaseItem.orderID = _gameItem.orderID;
                        mCallback.onPurchaseSuccessCallBack(mPurchaseItem);
                        // The price is converted to cents with rounding, so float error cannot
                        // lose a cent. For example, 0.99f * 100f is about 98.99999, which rounds
                        // to 99.
                        AntiAddictionKit.paySuccess(Math.round(mPurchaseItem.price*100f));
                        WrapperStatistics.getInstance().paysucess(mPurchaseItem.index, mPurchaseItem.name, String.valueOf(mPurchaseItem.price), mPurchaseItem.cpOrderID);
                        excuteNextAction();
                    } catch (JSONException e) {
                        mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                        clearNextAction();
                    }

                } else {
                    Logger.LOGE("pay_success_signfail");
                    mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                    clearNextAction();
                }
            } else {
                Logger.LOGE("pay_fail");
                mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                clearNextAction();
            }
        }
        else if(requestCode == REQ_CODE_CONTINUE){
            // Starts as 1, so a null intent counts as not successful. A missing extra gives -1.
            int returnCode=1;
            if(data!=null){
                returnCode = data.getIntExtra("returnCode", -1); // 获取resultCode的方式
            }
            if (returnCode == 0) {
                Logger.LOGE("continue login_purchase");
            }
            else{
                // The purchase that opened this screen has already reported its failure.
                Logger.LOGE("continue login_fail-"+returnCode);
                clearNextAction();
            }
        }
        else if(requestCode == REQ_CODE_PLAYER_CERTIFICATION){
            Logger.LOGE("get CERTIFICATION request code-"+resultCode, true);
            // A result code of 1 from the certification screen means certified. This path does not
            // set isAudlt or a user type, unlike the direct status check.
            if (1 == resultCode) {
                //认证成功
                isNameAuthentication = true;
                excuteNextAction();
            } else {
                // 认证失败
                clearNextAction();
                message("实名认证失败！请完成实名认证之后重试！");
            }
        }else {
            // Request codes from other sources are only logged, after the base class has seen
            // them.
            Logger.LOGE("get unkown request code-"+requestCode, true);
        }
    }

    @Override
    public void supplementPurchase() {
        // Without a login, a required login is queued instead. After login, isBillingSupported
        // refreshes itemlist through getPurchases.
        if (mLoginState == LoginState.eNotLogin) {
            setAction(ActionState.Login, Const.LoginType.LOGIN_HUAWEI_REQUIRED);
            return;
        }
        // Each verified owned purchase is reported as a supplement success, then consumed and
        // removed. An entry that fails to parse is skipped and stays in the list.
        if(itemlist.size()>0){
            for (int i = 0; i < itemlist.size(); i++) {
                String data = itemlist.get(i);
                Logger.LOGD("supplementPurchase data-"+data);
                String dataPurchaseID;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    dataPurchaseID = jsonObject.optString("productId");
                } catch (Exception e) {
                    Logger.LOGE("supplementPurchase err-"+e);
                    continue;
                }
                Const.GameItem item = new Const.GameItem();
                item.index = dataPurchaseID;
                mCallback.onSupplementPurchaseSuccessCallBack(item);
                consumePurchase(data);
                // remove(Object) drops the first equal string. All earlier entries have already
                // been removed, so that first match is the one at index i.
                itemlist.remove(data);
                // 删除后下一条移到当前下标
                i--;
            }

        }
    }

    @Override
    public void supplementPurchase(Const.GameItem purchaseItem) {

        // Settles one pending purchase from the owned list. An empty list, or no entry for this
        // product, reports failure for mPurchaseItem.
        if(itemlist.size()>0){
            for (int i = 0; i < itemlist.size(); i++) {
                String data = itemlist.get(i);
                Logger.LOGD("supplementPurchase data-"+data);
                String dataPurchaseID;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    dataPurchaseID = jsonObject.optString("productId");
                } catch (Exception e) {
                    Logger.LOGE("supplementPurchase err-"+e);
                    continue;
                }
                // On the first entry whose productId equals the requested index, success is
                // reported for mPurchaseItem, not for the argument. Then only that one entry is
                // consumed and removed.
                if(dataPurchaseID.equals(purchaseItem.index)){
                    mCallback.onPurchaseSuccessCallBack(mPurchaseItem);
                    AntiAddictionKit.paySuccess(Math.round(mPurchaseItem.price*100f));
                    WrapperStatistics.getInstance().paysucess(mPurchaseItem.index, mPurchaseItem.name, String.valueOf(mPurchaseItem.price), mPurchaseItem.cpOrderID);
                    excuteNextAction();
                    consumePurchase(data);
                    itemlist.remove(data);
                    return;
                }
            }
            // Reached when no entry matched, including when every entry failed to parse.
            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
            clearNextAction();
        }else{
            mCallback.onPurchaseFailedCallBack(mPurchaseItem);
            clearNextAction();
        }
    }

    /**
     * Requests the owned purchase record for consumables. The return code is only logged, and
     * nothing else in this class reads the result.
     */
    private void getPurchaseHistory() {

        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(0);

        Task<OwnedPurchasesResult> task = Iap.getIapClient(mActivity).obtainOwnedPurchaseRecord(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                if (result != null) {
                    Logger.LOGD("getPurchaseHistory code "+result.getReturnCode());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    Status status = iapApiException.getStatus();
                    Logger.LOGD("getPurchaseHistory错误码："+status.getStatusCode());
                }
            }
        });

    }

    /**
     * 校验是否支持计费
     */
    private void isBillingSupported() {

        // Checks whether IAP can be used on this device and account. When it can, the owned
        // purchases are loaded.
        Task<IsEnvReadyResult> task = Iap.getIapClient(mActivity).isEnvReady();
        task.addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
            @Override
            public void onSuccess(IsEnvReadyResult result) {
                getPurchases();


            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                //获取异常信息
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    // 60050 means not signed in to IAP. When the status offers a resolution, a
                    // required login is started again.
                    if (status.getStatusCode() == 60050) {
                        // 表示用户没有登录
                        if (status.hasResolution()) {
                            login(Const.LoginType.LOGIN_HUAWEI_REQUIRED);
                        }
                    } else if (status.getStatusCode()
                            == 60054) {
                        Logger.LOGD("当前服务地不支持IAP");
                        // 60054 means IAP is not offered here. From now on, purchaseAction shows
                        // the support dialog.
                        isSupportBilling = false;
                    }
                }
            }
        });
    }

    /**
     * 查询未完成订单
     */
    private void getPurchases(){
        // type :
        // 0: consumable（消耗型商品）
        // 1：non-consumable（非消耗型商品）
        // 2：auto-renewable subscription（自动续期订阅）
        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        // Only consumables are queried, so owned non-consumables and subscriptions never reach
        // itemlist.
        ownedPurchasesReq.setPriceType(0);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(mActivity).obtainOwnedPurchases(ownedPurchasesReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    continuationToken  = result.getContinuationToken();

                    List<String> dataList = result.getInAppPurchaseDataList();
                    List<String> signatureList = result.getInAppSignature();
                    List<String> verifiedList = new ArrayList<String>();
                    for (int i = 0; i < dataList.size(); i++) {
                        String purchaseData = dataList.get(i);
                        // Each data entry is paired with the signature at the same index. A
                        // missing signature counts as a failed check, so that entry is dropped and
                        // logged.
                        String signature = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
                        if (!TextUtils.isEmpty(purchaseData) && !TextUtils.isEmpty(signature)
                                && CipherUtil.doCheck(purchaseData, signature, ConfigParamEx.getInstance(mActivity).IAPPublic)) {
                            verifiedList.add(purchaseData);
                        } else {
                            Logger.LOGE("getPurchases sign check fail-" + purchaseData);
                        }
                    }
                    // The verified list replaces itemlist, so entries from earlier calls that are
                    // not in this response are gone.
                    itemlist = verifiedList;
                    Logger.LOGD("getPurchases onSuccess:"+result.getInAppPurchaseDataList().toString());
                    // A purchase that failed with 60051 is settled now, against the fresh list.
                    if(isOwned){
                        isOwned = false;
                        supplementPurchase(mPurchaseItem);
                    }
                } else if (isOwned) {
                    // A null result or a null data list cannot hold the item, so the pending
                    // purchase fails.
                    isOwned = false;
                    mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                    clearNextAction();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    Status status = iapApiException.getStatus();
                    int statuscode = status.getStatusCode();
                    Logger.LOGD("getPurchases faile code:"+statuscode);
                }
                // A failed query also settles a pending 60051 purchase as failed, so the queued
                // action does not hang.
                if (isOwned) {
                    isOwned = false;
                    mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                    clearNextAction();
                }
            }
        });


    }




    /**
     * Opens the resolution intent held by an IAP status. Its outcome comes back to
     * onActivityResult under reqCode. With no status or no resolution, nothing is launched and no
     * callback follows, so callers report their own outcome.
     */
    private static void startResolutionForResult(Activity activity, Status status, int reqCode) {
        if (status == null) {
            Logger.LOGE("status is null");
            return;
        }
        if (status.hasResolution()) {
            try {
                // 1.启动Activity解决问题，通过 resultCode标识支付状态
                status.startResolutionForResult(activity, reqCode);
            } catch (IntentSender.SendIntentException exp) {
                Logger.LOGE("startResolutionForResult-" + exp.getMessage());
            }
        } else {
            // 2.获取参数失败，不能通过intent去拉起弹框的Activity
            Logger.LOGE("intent is null");
        }
    }

    // 订单号：主要用于核对订单
    private String getCpOrederId() {
        // The CP order id is the local time to the millisecond, 17 digits, followed by five random
        // digits, 22 characters in all.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        SecureRandom rg = new SecureRandom();
        // The remainder is between -99999 and 99999. Because negation happens after the remainder,
        // it cannot overflow.
        int rand = rg.nextInt() % 100000;
        if (rand < 0) {
            rand = -rand;
        }
        String requestId = df.format(new Date());
        // For example, a time of 20240101120000123 and rand 42 give "2024010112000012300042",
        // because %05d pads 42 to "00042".
        return String.format("%s%05d", requestId, rand);
    }

    /**
     * Shows a short toast on the UI thread, so it can be called from SDK callbacks on other
     * threads.
     */
    private void message(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.LOGE("mesage-" + msg);
                Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
    private String getextraData(String userID, String productIndex) {
        /*
        该参数长度不超过64
        userID = user id
        productIndex = product id
        mProductItem.cpOrderID = order id
        ConfigParam.getInstance(mActivity).SKU = sales channel

        格式为："%s,%s,%s,%s"
         */
        String _userID = userID;
        String _index = productIndex;
        // When no user id is given, the logged-in uid is used, then the device id.
        if (_userID == null || _userID.isEmpty()) {
            if(Wrapper.getInstance().mUUid != null && !Wrapper.getInstance().mUUid.isEmpty()){
                _userID = Wrapper.getInstance().mUUid;
            }else {
                _userID = Utils.getDeviceId(mActivity);
            }
        }
        // The format is user id, product index, CP order id and SKU, comma-separated. It is built
        // once and rebuilt inside the loop each time a part is shortened.
        String extraData = String.format("%s,%s,%s,%s", _userID, _index, mPurchaseItem.cpOrderID, ConfigParam.getInstance(mActivity).SKU);
        Logger.LOGI("extraData--" + extraData);
        // Shortens the payload until it fits 64 characters. Dotted product indexes lose leading
        // segments first. Once no dot is left, either the index is cleared or the user id is cut.
        while (extraData.length() > 64) {
            String[] _str = _index.split("\\.");
            // Drops the first dotted segment of the index. For example, "com.game.gold100" becomes
            // "game.gold100", then "gold100".
            if (_str.length > 1) {
                _index = "";
                for (int _x = 1; _x < _str.length; _x++) {
                    if (_x != 1)
                        _index += ".";
                    _index += _str[_x];
                }
                extraData = String.format("%s,%s,%s,%s", _userID, _index, mPurchaseItem.cpOrderID, ConfigParam.getInstance(mActivity).SKU);
                Logger.LOGI("extraData-1-" + extraData);
            } else {
                // If the index, order id and SKU alone already take 64 characters or more, the
                // index is emptied. The loop then runs again with the shorter payload.
                if (String.format(",%s,%s,%s", _index, mPurchaseItem.cpOrderID, ConfigParam.getInstance(mActivity).SKU).length() >= 64) {
                    _index = "";
                    extraData = String.format("%s,%s,%s,%s", _userID, _index, mPurchaseItem.cpOrderID, ConfigParam.getInstance(mActivity).SKU);
                    Logger.LOGI("extraData-2-" + extraData);
                } else {
                    // Removes from the front of the user id as many characters as 64 minus the
                    // length of the rest. For example, with a 30-character user id and a
                    // 40-character rest, 24 characters go, leaving 6, and the payload becomes 46
                    // characters.
                    _userID = _userID.substring(64 - String.format(",%s,%s,%s", _index, mPurchaseItem.cpOrderID, ConfigParam.getInstance(mActivity).SKU).length());
                    extraData = String.format("%s,%s,%s,%s", _userID, _index, mPurchaseItem.cpOrderID, ConfigParam.getInstance(mActivity).SKU);
                    Logger.LOGI("extraData-3-" + extraData);
                }
            }
        }

        // Once the loop exits, the payload is at most 64 characters long.
        return extraData;
    }
}
