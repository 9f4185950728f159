/*
 * A test screen that drives the SDK's Wrapper singleton through buttons and shows what it reports.
 * onCreate builds the view, reads a signature string and calls Wrapper.Initialise with
 * callbackListener; every lifecycle and result hook after that is forwarded to the same singleton.
 * The store callbacks append text to one shared StringBuffer and repaint the TextView on the UI
 * thread. Cloud load and save share the mIsLoginCloud flag: a first click logs in through
 * CloudSave.LoginThird, whose success callback sets the flag and runs the pending load or save,
 * and later clicks call CloudSave directly.
 */
package com.mellevex.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.mellevex.east2westsdk.Callback;
import com.mellevex.east2westsdk.ConfigParam;
import com.mellevex.east2westsdk.Const;
import com.mellevex.east2westsdk.Logger;
import com.mellevex.east2westsdk.Utils;
import com.mellevex.east2westsdk.Wrapper;
import com.mellevex.east2westsdkex.CloudSave;
import com.zalronex.impossiball.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class StartActivity extends Activity {
    private static String         LogTag      = "E2W";
    /**
     * Kept so the anonymous listeners and cloud callbacks can reach the activity for runOnUiThread
     * and for the channel and version lookups.
     */
    Activity mActivity;
    /**
     * Collects all callback output and is never cleared, so the TextView always shows the whole
     * history since onCreate. StringBuffer's synchronized appends suit callbacks that may arrive
     * off the UI thread.
     */
    StringBuffer strBuffer;
    TextView     mTextView;

    /**
     * True only after a cloud login callback returned 0, and reset to false when building the
     * login request throws. Load and Save read it to choose between calling CloudSave at once and
     * logging in first.
     */
    private boolean mIsLoginCloud = false;

    private String mSign;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        mActivity = this;
        strBuffer = new StringBuffer();
        mTextView = findViewById(R.id.textView);
        // Lets the TextView scroll once the log grows taller than the view.
        mTextView.setMovementMethod(new ScrollingMovementMethod());

        mSign= Utils.getSignMd5Str(this);
        Log.e("EAST2WESTSDK",mSign);
        // From here on, the events the SDK reports through callbackListener reach the handlers
        // below.
        Wrapper.getInstance().Initialise(this, callbackListener);
    }

    // The SDK's hooks: the start-up chain moves on only when the permission answer reaches it.
    @Override
    protected void onResume() {
        super.onResume();
        Wrapper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Wrapper.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Wrapper.getInstance().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Wrapper.getInstance().onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Wrapper.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Wrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Wrapper.getInstance().onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Wrapper.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Wrapper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Most handlers are empty. Only the item state, package and ads-flag reports are shown, each
     * by appending to strBuffer and repainting.
     */
    Callback.CallbackListener callbackListener = new Callback.CallbackListener() {
        @Override
        public void onLoginSuccessCallBack(Const.GameUser obj) {
        }

        @Override
        public void onLicenseSuccess() {

        }

        @Override
        public void onLicenseFailed() {

        }

        @Override
        public void onLoginFailedCallBack() {
        }

        @Override
        public void onLoginCancelCallBack() {
        }

        @Override
        public void onLoginInvalidCallBack() {
        }

        @Override
        public void onPurchaseSuccessCallBack(Const.GameItem item) {
        }

        @Override
        public void onPurchaseFailedCallBack(Const.GameItem item) {
        }

        @Override
        public void onPurchaseCancelCallBack(Const.GameItem item) {
        }

        @Override
        public void onExchangeSuccessCallBack(String counts, String balance) {
        }

        @Override
        public void onExchangeFailedCallBack(String errCode, String errMsg) {
        }

        @Override
        public void onExchangeCancelCallBack() {
        }

        @Override
        public void onGameItemState(ArrayList<Const.GameItem> gameItemList) {
            // Each item becomes a braced block of index, name, state and price lines, framed by
            // begin and end markers. An empty list still writes the markers and an empty outer
            // pair of braces.
            strBuffer.append("onGameItemState*******************begin"+"\n");
            strBuffer.append("{"+"\n");
            for (int i = 0; i < gameItemList.size(); i++) {
                Const.GameItem item = gameItemList.get(i);
                strBuffer.append("{"+"\n");
                strBuffer.append("index:"+item.index+"\n"
                        +"name:"+item.name + "\n"
                        +"state:"+item.state+ "\n"
                        +"price:"+item.price+ "\n"
                );
                strBuffer.append("}"+"\n");
            }
            strBuffer.append("}"+"\n");
            strBuffer.append("onGameItemState*******************end"+"\n");

           // The whole buffer is set, not just this report. The update is posted with
           // runOnUiThread because views may only be changed on the UI thread.
           mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextView.setText(strBuffer.toString());
                }
            });
        }

        @Override
        public void onSupplementPurchaseSuccessCallBack(Const.GameItem item) {

        }

        @Override
        public void onSupplementPurchaseFailedCallBack(Const.GameItem item, String errCode, String errMsg) {

        }

        @Override
        public void onGameItemPackage(ArrayList<Const.PackageGameItem> gameItemList) {
            // Same layout as the item state report, but each package also lists its items inside
            // square brackets, one braced block per item. For example, a package with two items
            // gives one outer block that holds a bracketed pair of inner blocks.
            strBuffer.append("onGameItemPackage*******************begin"+"\n");
            strBuffer.append("{"+"\n");
            for (int i = 0; i < gameItemList.size(); i++) {
                strBuffer.append("{"+"\n");
                Const.PackageGameItem packageGameItem = gameItemList.get(i);
                strBuffer.append("index:"+packageGameItem.index+"\n"
                        +"state:"+packageGameItem.state+ "\n"
                        +"price:"+packageGameItem.price+ "\n"
                );
                strBuffer.append("[" +"\n");
                for (int j = 0; j < packageGameItem.itemList.size(); j++) {
                    Const.GameItem gameItem = packageGameItem.itemList.get(j);
                    strBuffer.append("{"+"\n");
                    strBuffer.append("index:"+gameItem.index+"\n"
                            +"name:"+gameItem.name + "\n"
                            +"state:"+gameItem.state+ "\n"
                            +"price:"+gameItem.price+ "\n"
                    );
                    strBuffer.append("}"+"\n");
                }
                strBuffer.append("]" + "\n");
                strBuffer.append("}" + "\n");
            }
            strBuffer.append("}"+"\n");
            strBuffer.append("onGameItemPackage*******************end"+"\n");

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextView.setText(strBuffer.toString());
                }
            });
        }

        @Override
        public void onIsShowAds(boolean show) {
            strBuffer.append("[ads is "+show+"]"+"\n");

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTextView.setText(strBuffer.toString());
                }
            });
        }
    };

    /**
     * Starts a purchase for the fixed product id, then registers request id 123456 against that
     * same id.
     */
    public void payClick(View view) {
        Wrapper.getInstance().purchase("com.chillingo.puzzlecraft2.android.gplayrunes1");
        Wrapper.getInstance().addRequestId("123456","com.chillingo.puzzlecraft2.android.gplayrunes1");
    }

    /**
     * When not yet logged in, LoginCloud is given isLoad=true so that its success callback runs
     * Load itself; otherwise the load goes out at once. Both paths use the save name "Ceshi".
     */
    public void cloundLoadClick(View view) {
        if (!mIsLoginCloud)
            LoginCloud(true, "Ceshi", null);
        else
            Load("Ceshi");
    }

    /**
     * Mirrors the load click: when a login is needed, the data string travels through LoginCloud
     * to Save.
     */
    public void cloundSaveClick(View view) {
        if (!mIsLoginCloud)
            LoginCloud(false, "Ceshi", "00000000000001111111111111000哈哈");
        else
            Save("Ceshi", "00000000000001111111111111000哈哈");
    }

    public void initClick(View view) {

        // The HTTP post runs on a new thread because Android rejects network calls on the main
        // thread; the response is only logged.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The form posted to BattleDataUrl from ConfigParam holds a version, an
                        // empty reflect field, a JSON data body and a txn id.
                        ContentValues params = new ContentValues();
                        params.put("version", "1");
                        params.put("reflect", "");
                        params.put("data", "{\"data\":{\"messages\":[{\"data\":null,\"message_type\":32768,\"message_nr\":0,\"turn_nr\":-1,\"command_nr\":-1}]},\"key\":\"demo-user-WORKSTATION01\"}");
                        params.put("txn", "278fbbc2-4862-436e-8c2b-fe04c22c553");
                        String res = Utils.httpPost(ConfigParam.getInstance(StartActivity.this).BattleDataUrl, params);
                        Log.e("StartActivity", res);
                    }
                }
        ).start();
    }
    public void annClick(View view) {
        Intent mIntent = new Intent();
        mIntent.setClass(getApplicationContext(),AnnouncementActivity.class);
        startActivity(mIntent);


        // Called right after startActivity, so the announcement screen fades in and this one fades
        // out instead of using the default transition.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    public void expClick(View view) {
        ConfigParam configParam = ConfigParam.getInstance(StartActivity.this);
        // The exchange credentials and endpoint come from ConfigParam. The outcome arrives through
        // the exchange callbacks, which are empty here.
        Wrapper.getInstance().exchange(configParam.E2WExchangeAppid,configParam.E2WExchangeToken,configParam.E2WExchangeUrl);
    }
    public void supClick(View view) {
        Wrapper.getInstance().supplementPurchase();
    }

    /**
     * super is not called, so Back does not finish the activity directly; leaving is handled by
     * Wrapper.exitGame.
     */
    @Override
    public void onBackPressed(){
        Wrapper.getInstance().exitGame();
    }

    private static final char[] HEX_CHAR = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Turns each byte into two hex characters, high nibble first. Masking with 0xFF maps the
     * signed byte to 0..255 before shifting; without it a byte like -1 would shift to an index far
     * past 15. Example: 0x3A is 58, 58 >>> 4 = 3 gives '3' and 58 & 0xF = 10 gives 'A', so "3A";
     * -1 becomes 255 and gives "FF".
     */
    private String toHexString(byte[] rawByteArray) {
        final char[] chars = new char[rawByteArray.length * 2];
        for (int i = 0; i < rawByteArray.length; i++) {
            final int unsignedByteValue = rawByteArray[i] & 0xFF;
            chars[i * 2] = HEX_CHAR[unsignedByteValue >>> 4];
            chars[i * 2 + 1] = HEX_CHAR[unsignedByteValue & 0xF];
        }
        return new String(chars);
    }

    /**
     * Returns the MD5 of the app's first signing certificate as upper-case hex, where the 16-byte
     * digest gives 32 characters. Returns null when the package reports no signatures. A missing
     * package or a missing MD5 algorithm is thrown to the caller.
     */
    private String getSign()
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(
                getPackageName(),
                PackageManager.GET_SIGNATURES);
        final int numSignatures = packageInfo.signatures.length;
        if (numSignatures <= 0) {
            return null;
        }

        final Signature signature = packageInfo.signatures[0];
        final MessageDigest md5 = MessageDigest.getInstance("MD5");

        return toHexString(md5.digest(signature.toByteArray())).toUpperCase();
    }

    /**
     * Sends a third-party login to CloudSave with the app signature and the current channel. On
     * ret 0 the callback sets mIsLoginCloud and carries out the requested load (isLoad true) or
     * save with name and data. The value returned is the flag as it stands when this method
     * returns, so the caller repeats Load or Save only if the flag is already set by then.
     */
    public boolean LoginCloud(final boolean isLoad, final String name, final String data) {
        try {
            CloudSave.LoginThird("id001234567890",
                    "YOUR_APP_KEY",
                    "",
                    Utils.getCurrentChannel(mActivity),
                    getSign(),
                    new Callback.CloudCallback() {
                        @Override
                        public void onLoginCallback(int ret, String msg) {

                            // A non-zero ret leaves the flag unchanged and drops the pending
                            // request. Both values are logged either way.
                            if (ret == 0) {
                                mIsLoginCloud = true;
                                if (isLoad)
                                    Load(name);
                                else
                                    Save(name, data);
                            }
                            Log.e(LogTag, "ret == " + ret);
                            Log.e(LogTag, "msg == " + msg);
                        }
                    }
            );
        } catch (PackageManager.NameNotFoundException e) {
            mIsLoginCloud = false;
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            mIsLoginCloud = false;
            e.printStackTrace();
        } catch (NullPointerException e) {
            mIsLoginCloud = false;
            e.printStackTrace();
        }
        return mIsLoginCloud;
    }

    /**
     * Loads the named save once logged in. Otherwise it logs in with isLoad=true and calls itself
     * again only when LoginCloud already reports success. The result only reaches the log.
     */
    public void Load(String savegameName) {
        Logger.LOGI("Load:" + savegameName);
        if (mIsLoginCloud)
            CloudSave.Load(savegameName, new Callback.CloudLoadCallback() {

                @Override
                public void onLoadFailed(int result) {
                    Log.e(LogTag, "onLoadFailed ret == " + result);
                }

                @Override
                public void onLoadSuccessful(String loadRet) {
                    Log.e(LogTag, "onLoadSuccessful ret == " + loadRet);
                }

            });
        else if (LoginCloud(true, savegameName, null)) {
            Load(savegameName);
        }
    }

    /**
     * Follows the same pattern as Load. The save is tagged with the app version from
     * Utils.getVersion.
     */
    public void Save(String savegameName, String data) {
        Logger.LOGI("Save:" + savegameName + "|data:" + data);
        if (mIsLoginCloud)
            CloudSave.Save(savegameName, Utils.getVersion(mActivity), data, new Callback.CloudSaveCallback() {

                @Override
                public void onSaveSuccessful() {
                    Log.e(LogTag, "onSaveSuccessful ");
                }

                @Override
                public void onSaveFailed(int result) {
                    Log.e(LogTag, "onSaveFailed ");
                }
            });
        else if (LoginCloud(false, savegameName, data)) {
            Save(savegameName, data);
        }
    }
}
