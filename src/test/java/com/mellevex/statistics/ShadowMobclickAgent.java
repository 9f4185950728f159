/*
 * Robolectric shadow that turns four static MobclickAgent methods into strings appended to calls,
 * so nothing reaches the real agent. calls is static and nothing here clears it, so each test
 * clears it in setUp.
 */
package com.mellevex.statistics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records what reaches Umeng's MobclickAgent, so that a test can see it.
 */
@Implements(MobclickAgent.class)
public class ShadowMobclickAgent {
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected static void onEventObject(Context context, String id, Map<String, Object> values) {
        calls.add("event " + id + " " + values);
    }

    @Implementation
    protected static void onProfileSignIn(String provider, String uid) {
        calls.add("signIn " + provider + " " + uid);
    }

    @Implementation
    protected static void onResume(Context context) {
        calls.add("resume");
    }

    @Implementation
    protected static void onPause(Context context) {
        calls.add("pause");
    }
}
