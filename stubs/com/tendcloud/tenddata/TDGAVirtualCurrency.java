/*
 * Stand-in for TalkingData's game analytics SDK (com.tendcloud.tenddata), which no registry
 * serves: only the members this SDK calls. A plain stand-in for an analytics service: it sends
 * nothing and logs each call, with what it was given, under the tag "TalkingDataGA".
 */
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAVirtualCurrency {

    public static void onChargeRequest(String orderId, String iapId, double amount, String currency,
            double virtualCurrency, String paymentType) {
        Log.i(TalkingDataGA.TAG, "onChargeRequest " + orderId + " " + iapId + " " + amount + " " + currency
                + " " + virtualCurrency + " " + paymentType);
    }

    public static void onChargeSuccess(String orderId) {
        Log.i(TalkingDataGA.TAG, "onChargeSuccess " + orderId);
    }
}
