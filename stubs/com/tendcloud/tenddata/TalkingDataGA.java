/*
 * Stand-in for TalkingData's game analytics SDK (com.tendcloud.tenddata), which no registry
 * serves: only the members this SDK calls. A plain stand-in for an analytics service: it sends
 * nothing and logs each call, with what it was given, under the tag "TalkingDataGA".
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {

    static final String TAG = "TalkingDataGA";

    public static void init(Context context, String appId, String channel) {
        Log.i(TAG, "init appId=" + appId + " channel=" + channel);
    }

    public static void onEvent(String eventId, Map<String, Object> data) {
        Log.i(TAG, "onEvent " + eventId + " " + data);
    }
}
