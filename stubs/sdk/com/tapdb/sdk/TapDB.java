package com.tapdb.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for TapDB's analytics SDK (not served; its service can't be had): keeps what it is given
 * (the app id and channel, the user and its properties, charges, resume and stop events) and logs
 * each, under the tag "TapDB".
 */
public class TapDB {
    private static final String TAG = "TapDB";
    private static String s_appId;
    private static String s_user;
    private static final Map<String, Object> s_properties = new LinkedHashMap<>();
    private static final List<String> s_events = new ArrayList<>();

    public static void init(Context context, String appId, String channel, String gameVersion) {
        s_appId = appId;
        s_user = null;
        s_properties.clear();
        s_events.clear();
        s_properties.put("channel", channel);
        s_properties.put("version", gameVersion);
        Log.i(TAG, "init appId=" + appId + " channel=" + channel + " version=" + gameVersion);
    }

    /**
     * Each event only goes into this list and the log, whereas TapDB's SDK reports charges,
     * sessions and user properties to TapDB's service.
     */
    private static void event(String event) {
        if (s_appId == null) {
            Log.e(TAG, "not initialised, dropped: " + event);
            return;
        }
        s_events.add(event);
        Log.i(TAG, event);
    }

    private static void property(String key, Object value) {
        s_properties.put(key, value);
        event("user " + s_user + " " + key + "=" + value);
    }

    public static void onResume(Activity activity) {
        event("resume " + activity.getClass().getName());
    }

    public static void onStop(Activity activity) {
        event("stop " + activity.getClass().getName());
    }

    public static void setUser(String userId) {
        s_user = userId;
        event("setUser " + userId);
    }

    public static void setName(String name) {
        property("name", name);
    }

    public static void setLevel(int level) {
        property("level", level);
    }

    public static void setServer(String server) {
        property("server", server);
    }

    public static void setHost(String host) {
        property("host", host);
    }

    public static void onCharge(String orderId, String product, long amount, String currencyType, String payment) {
        event("charge user=" + s_user + " order=" + orderId + " product=" + product + " amount=" + amount
                + " currency=" + currencyType + " payment=" + payment);
    }
}
