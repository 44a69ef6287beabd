package com.reyun.solar.engine;

import android.content.Context;
import android.util.Log;

import com.reyun.solar.engine.infos.SEAdClickEventModel;
import com.reyun.solar.engine.infos.SELoginEventModel;
import com.reyun.solar.engine.infos.SEPurchaseEventModel;
import com.reyun.solar.engine.infos.SERegisterEventModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SolarEngine (TrackingIO) analytics (not served; its service can't be had): keeps the
 * app key, the account and each tracked event, and logs them under the tag "SolarEngine". initialize
 * answers status 0 with an app key and an error status without one.
 */
public class SolarEngineManager {
    private static final String TAG = "SolarEngine";
    private static final int STATUS_NO_APP_KEY = 101;
    private static final SolarEngineManager s_instance = new SolarEngineManager();

    private String m_appKey;
    private String m_account;
    private SolarEngineConfig m_config;
    private final List<String> m_events = new ArrayList<>();

    public static SolarEngineManager getInstance() {
        return s_instance;
    }

    public void preInit(Context context, String appKey) {
        m_appKey = appKey;
        Log.i(TAG, "preInit appKey=" + appKey);
    }

    /**
     * The config's attribution listener is kept but never called, so the app hears neither success
     * nor failure, whereas SolarEngine reports attribution to it after initializing; tracked
     * events also stay in memory and the log instead of reaching SolarEngine's service.
     */
    public void initialize(Context context, String appKey, SolarEngineConfig config, OnInitializationCallback callback) {
        m_config = config;
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "initialize without app key");
            callback.onInitializationCompleted(STATUS_NO_APP_KEY);
            return;
        }
        m_appKey = appKey;
        Log.i(TAG, "initialize appKey=" + appKey + " log=" + config.logEnabled + " debug=" + config.debugModel);
        callback.onInitializationCompleted(0);
    }

    public void login(String accountId) {
        m_account = accountId;
        Log.i(TAG, "login " + accountId);
    }

    private void track(String event) {
        m_events.add(event);
        Log.i(TAG, "track " + event + " account=" + m_account);
    }

    public void trackPurchase(SEPurchaseEventModel model) {
        track("purchase " + model);
    }

    public void trackAdClick(SEAdClickEventModel model) {
        track("adClick " + model);
    }

    public void trackAppRegister(SERegisterEventModel model) {
        track("register " + model);
    }

    public void trackAppLogin(SELoginEventModel model) {
        track("login " + model);
    }
}
