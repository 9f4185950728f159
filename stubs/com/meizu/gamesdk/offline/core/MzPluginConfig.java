/*
 * Stand-in for Meizu's offline game SDK (com.meizu.gamesdk.offline.core), which no registry
 * serves: only the members this SDK calls. A billing stand-in: it takes no money and answers
 * every pay as failed (unpaid); only a test's own call to answerNextPay makes it answer the next
 * pay otherwise.
 */
package com.meizu.gamesdk.offline.core;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

public class MzPluginConfig {

    public static void attachBaseContext(Context context) {
        Log.i(MzGameCenterPlatform.TAG, "attachBaseContext " + context);
    }

    public static void onLowMemory() {
        Log.i(MzGameCenterPlatform.TAG, "onLowMemory");
    }

    public static void onTrimMemory(int level) {
        Log.i(MzGameCenterPlatform.TAG, "onTrimMemory " + level);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        Log.i(MzGameCenterPlatform.TAG, "onConfigurationChanged " + newConfig);
    }
}
