/*
 * Stand-in for Umeng's game statistics module (com.umeng.analytics.game), which no registry
 * serves: only the members this SDK calls. Each call is handed on to the served MobclickAgent of
 * Umeng's common SDK; levels, buys and pays go as events.
 */
package com.umeng.analytics.game;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UMGameAgent {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_GAME);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void startLevel(String level) {
        event("level_start", "level", level);
    }

    public static void finishLevel(String level) {
        event("level_finish", "level", level);
    }

    public static void failLevel(String level) {
        event("level_fail", "level", level);
    }

    public static void buy(String item, int number, double price) {
        Map<String, Object> values = new HashMap<>();
        values.put("item", item);
        values.put("number", number);
        values.put("price", price);
        MobclickAgent.onEventObject(sContext, "buy", values);
    }

    public static void pay(double money, String item, int number, double price, int source) {
        Map<String, Object> values = new HashMap<>();
        values.put("money", money);
        values.put("item", item);
        values.put("number", number);
        values.put("price", price);
        values.put("source", source);
        MobclickAgent.onEventObject(sContext, "pay", values);
    }

    public static void exchange(double money, String item, double price, int source, String orderId) {
        Map<String, Object> values = new HashMap<>();
        values.put("money", money);
        values.put("item", item);
        values.put("price", price);
        values.put("source", source);
        values.put("order", orderId);
        MobclickAgent.onEventObject(sContext, "exchange", values);
    }

    private static void event(String id, String key, String value) {
        Map<String, Object> values = new HashMap<>();
        values.put(key, value);
        MobclickAgent.onEventObject(sContext, id, values);
    }
}
