package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;

import java.util.Map;

/**
 * Stand-in for TradPlus (an ad service, not rebuilt): one reward video unit. It loads an ad on the main
 * thread once its listeners are set, and again after each close; a unit without an id fails to load.
 * A loaded ad is ready until showAd plays it: impression, reward, close. The ad comes from one source,
 * "Sigmob", under the TradPlus app id.
 */
public class TPReward {
    private static final String TAG = "TPReward";
    private static final String SOURCE = "Sigmob";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String unitId;
    private RewardAdListener adListener;
    private LoadAdEveryLayerListener loadListener;
    private Map<String, Object> customParams;
    private String scenario;
    private boolean ready;

    public TPReward(Context context, String unitId) {
        this.unitId = unitId;
        handler.post(this::load);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params;
    }

    public void setAdListener(RewardAdListener listener) {
        adListener = listener;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
        loadListener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void entryAdScenario(String sceneId) {
        scenario = sceneId;
    }

    private TPAdInfo info() {
        return new TPAdInfo(unitId, SOURCE, unitId, TradPlusSdk.getAppId());
    }

    private void load() {
        if (unitId == null || unitId.isEmpty()) {
            TPAdError error = new TPAdError(1, "ad unit id is empty");
            if (loadListener != null) {
                loadListener.oneLayerLoadFailed(error, info());
            }
            if (adListener != null) {
                adListener.onAdFailed(error);
            }
            return;
        }
        ready = true;
        if (loadListener != null) {
            loadListener.oneLayerLoaded(info());
        }
        if (adListener != null) {
            adListener.onAdLoaded(info());
        }
    }

    public void showAd(Activity activity, String sceneId) {
        if (!ready) {
            Log.w(TAG, "showAd: no ad loaded for " + unitId);
            return;
        }
        ready = false;
        final TPAdInfo info = info();
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdImpression(info);
            }
        });
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdReward(info);
            }
        });
        handler.post(() -> {
            if (adListener != null) {
                adListener.onAdClosed(info);
            }
            load();
        });
    }
}
