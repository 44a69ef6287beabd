package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Umeng's push agent (push 6.0.1 is served, but its register connects to fixed IP
 * addresses and loads native code): a small local push service. register issues a device token,
 * once, when the app carries its Umeng app key and push secret (manifest meta-data UMENG_APPKEY and
 * UMENG_MESSAGE_SECRET; the real UMConfigure.init, which would hand them over, stops early here
 * without umeng-asms), and fails otherwise. It keeps tags and aliases per device in its preferences
 * and answers each request through its callback on the main thread; enable and disable switch
 * delivery; a message handed to receive reaches the registered UmengMessageHandler.
 */
public class PushAgent {
    private static final String TAG = "PushAgent";
    private static final String TOKEN = "deviceToken";
    private static final String ENABLED = "enabled";
    private static PushAgent s_instance;

    private final Context m_context;
    private final SharedPreferences m_prefs;
    private final Handler m_main = new Handler(Looper.getMainLooper());
    private String m_channelName;
    private UmengMessageHandler m_handler = new UmengMessageHandler();

    private PushAgent(Context context) {
        m_context = context;
        m_prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (s_instance == null || s_instance.m_context != app) {
            s_instance = new PushAgent(app);
        }
        return s_instance;
    }

    private String metaData(String name) {
        try {
            Bundle meta = m_context.getPackageManager().getApplicationInfo(m_context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private String token() {
        return m_prefs.getString(TOKEN, null);
    }

    public void register(final IUmengRegisterCallback callback) {
        String appKey = metaData("UMENG_APPKEY");
        String secret = metaData("UMENG_MESSAGE_SECRET");
        if (appKey == null || appKey.isEmpty() || secret == null || secret.isEmpty()) {
            Log.e(TAG, "register: no app key or push secret");
            m_main.post(() -> callback.onFailure("-1", "app key or push secret missing"));
            return;
        }
        if (token() == null) {
            m_prefs.edit().putString(TOKEN, UUID.randomUUID().toString().replace("-", "")).apply();
        }
        final String token = token();
        Log.i(TAG, "register: device token " + token);
        m_main.post(() -> callback.onSuccess(token));
    }

    public TagManager getTagManager() {
        return new TagManager(m_prefs, m_main);
    }

    private void alias(final String op, String alias, String type, final UTrack.ICallBack callback) {
        if (token() == null || alias == null || type == null) {
            m_main.post(() -> callback.onMessage(false, op + ": not registered or no alias"));
            return;
        }
        String key = "alias." + type;
        Set<String> aliases = new HashSet<>(m_prefs.getStringSet(key, new HashSet<String>()));
        if ("set".equals(op)) {
            aliases.clear();
        }
        if ("delete".equals(op)) {
            aliases.remove(alias);
        } else {
            aliases.add(alias);
        }
        m_prefs.edit().putStringSet(key, aliases).apply();
        Log.i(TAG, op + " alias " + type + ": " + aliases);
        m_main.post(() -> callback.onMessage(true, op + " alias ok"));
    }

    public void addAlias(String alias, String type, UTrack.ICallBack callback) {
        alias("add", alias, type, callback);
    }

    public void setAlias(String alias, String type, UTrack.ICallBack callback) {
        alias("set", alias, type, callback);
    }

    public void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        alias("delete", alias, type, callback);
    }

    private void setEnabled(final boolean enabled, final IUmengCallback callback) {
        if (token() == null) {
            m_main.post(() -> callback.onFailure("-1", "not registered"));
            return;
        }
        m_prefs.edit().putBoolean(ENABLED, enabled).apply();
        Log.i(TAG, enabled ? "enabled" : "disabled");
        m_main.post(callback::onSuccess);
    }

    public void enable(IUmengCallback callback) {
        setEnabled(true, callback);
    }

    public void disable(IUmengCallback callback) {
        setEnabled(false, callback);
    }

    public void setNotificationChannelName(String name) {
        m_channelName = name;
    }

    String getNotificationChannelName() {
        return m_channelName;
    }

    public void setResourcePackageName(String packageName) {
        Log.i(TAG, "resource package " + packageName);
    }

    public void onAppStart() {
        Log.i(TAG, "app start");
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        m_handler = handler;
    }

    /** The push service delivers a message: dropped unless registered and enabled. */
    public void receive(UMessage msg) {
        if (token() == null || !m_prefs.getBoolean(ENABLED, true)) {
            Log.i(TAG, "message dropped: not registered or disabled");
            return;
        }
        m_handler.handleMessage(m_context, msg);
    }
}
