/*
 * Stand-in for Meizu's offline game SDK (com.meizu.gamesdk.offline.core), which no registry
 * serves: only the members this SDK calls. A billing stand-in: it takes no money and answers
 * every pay as failed (unpaid); only a test's own call to answerNextPay makes it answer the next
 * pay otherwise.
 */
package com.meizu.gamesdk.offline.core;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MzGameCenterPlatform {

    static final String TAG = "MzGameCenter";

    private static String sAppId;
    private static int sNextPayResult = MzPayListener.PAY_FAILED;
    private static int sOrderCount;

    public static void init(Application app, String appId, String appKey) {
        Log.i(TAG, "init appId=" + appId + " appKey=" + appKey);
        sAppId = appId;
    }

    /**
     * For tests only: how the next pay is answered; after it, pays are unpaid again.
     */
    public static void answerNextPay(int code) {
        sNextPayResult = code;
    }

    /**
     * Answers on the main thread, as the pay screen would when it closes. Without init every pay
     * fails.
     */
    public static void singlePay(Activity activity, String cpOrderId, String productId, String productName,
            int amountFen, final MzPayListener listener) {
        Log.i(TAG, "singlePay " + cpOrderId + " " + productId + " " + productName + " " + amountFen);
        final int code = sAppId == null ? MzPayListener.PAY_FAILED : sNextPayResult;
        sNextPayResult = MzPayListener.PAY_FAILED;
        final String orderId = code == MzPayListener.PAY_SUCCESS ? "MZ" + (++sOrderCount) + "-" + cpOrderId : null;
        final String msg = sAppId == null ? "not initialised" : code == MzPayListener.PAY_SUCCESS ? "paid"
                : code == MzPayListener.PAY_CANCEL ? "cancelled" : "not paid";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPayResult(code, orderId, msg);
            }
        });
    }
}
