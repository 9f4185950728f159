/*
 * Stand-in for the anti-addiction kit (com.antiaddiction.sdk), which no registry serves: only the
 * members this SDK calls. It shows no dialogs and keeps no play time; it applies the pay limits
 * for minors from the user type that login gives it (0 unknown, 1 under 8, 2 from 8 to 15,
 * 3 at 16 and 17, 4 an adult) and answers checkPayLimit through the callback with 1020 (no
 * limit) or 1025 (limit).
 */
package com.antiaddiction.sdk;

import android.app.Activity;
import android.util.Log;

public class AntiAddictionKit {

    public interface AntiAddictionCallback {
        void onAntiAddictionResult(int code, String msg);
    }

    public static final int CALLBACK_CODE_PAY_NO_LIMIT = 1020;
    public static final int CALLBACK_CODE_PAY_LIMIT = 1025;

    private static final String TAG = "AntiAddictionKit";
    private static final CommonConfig sCommonConfig = new CommonConfig();
    private static final FunctionConfig sFunctionConfig = new FunctionConfig();
    private static AntiAddictionCallback sCallback;
    private static String sUserId;
    private static int sUserType;
    // What the user paid since login, in cents.
    private static int sPaid;

    public static CommonConfig getCommonConfig() {
        return sCommonConfig;
    }

    public static FunctionConfig getFunctionConfig() {
        return sFunctionConfig;
    }

    public static void init(Activity activity, AntiAddictionCallback callback) {
        Log.i(TAG, "init " + activity);
        sCallback = callback;
    }

    public static void login(String userId, int userType) {
        Log.i(TAG, "login " + userId + " type " + userType);
        sUserId = userId;
        sUserType = userType;
        sPaid = 0;
    }

    public static void logout() {
        Log.i(TAG, "logout " + sUserId);
        sUserId = null;
        sUserType = 0;
    }

    /**
     * Unknown users and those under 8 may not pay; from 8 to 15 a pay is at most 50 yuan and all
     * pays 200; at 16 and 17, 100 and 400.
     */
    public static void checkPayLimit(int cents) {
        int single = 0;
        int total = 0;
        if (sUserType == 2) {
            single = 5000;
            total = 20000;
        } else if (sUserType == 3) {
            single = 10000;
            total = 40000;
        }
        boolean limited = sFunctionConfig.paymentLimit && sUserType != 4
                && (cents > single || sPaid + cents > total);
        Log.i(TAG, "checkPayLimit " + cents + " type " + sUserType + " limited " + limited);
        if (limited) {
            sCallback.onAntiAddictionResult(CALLBACK_CODE_PAY_LIMIT, "根据国家相关规定，当前您无法使用充值相关功能");
        } else {
            sCallback.onAntiAddictionResult(CALLBACK_CODE_PAY_NO_LIMIT, "");
        }
    }

    public static void paySuccess(int cents) {
        Log.i(TAG, "paySuccess " + cents);
        sPaid += cents;
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onStop() {
        Log.i(TAG, "onStop");
    }

    /**
     * The kit's dialog colours; this stand-in shows no dialogs, so it only takes them.
     */
    public static class CommonConfig {
        public CommonConfig dialogBackground(String color) {
            return this;
        }

        public CommonConfig dialogTitleTextColor(String color) {
            return this;
        }

        public CommonConfig dialogContentTextColor(String color) {
            return this;
        }

        public CommonConfig dialogButtonBackground(String color) {
            return this;
        }

        public CommonConfig dialogButtonTextColor(String color) {
            return this;
        }
    }

    /**
     * Which of the kit's functions the game uses; of them this stand-in has the payment limit.
     */
    public static class FunctionConfig {
        boolean paymentLimit = true;

        public FunctionConfig useSdkRealName(boolean use) {
            return this;
        }

        public FunctionConfig useSdkOnlineTimeLimit(boolean use) {
            return this;
        }

        public FunctionConfig useSdkPaymentLimit(boolean use) {
            paymentLimit = use;
            return this;
        }

        public FunctionConfig showSwitchAccountButton(boolean use) {
            return this;
        }
    }
}
