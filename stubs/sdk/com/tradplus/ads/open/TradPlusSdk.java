package com.tradplus.ads.open;

import android.content.Context;
import android.util.Log;

/** Stand-in for TradPlus (an ad service, not served): keeps the app id, the debug flag and the personalised-ads switch. */
public class TradPlusSdk {
    private static String appId;
    private static boolean debugMode;
    private static boolean openPersonalizedAd = true;

    public static void initSdk(Context context, String tradplusAppId) {
        appId = tradplusAppId;
        Log.i("TradPlusSdk", "init " + tradplusAppId);
    }

    public static String getAppId() {
        return appId;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isOpenPersonalizedAd() {
        return openPersonalizedAd;
    }

    public static void setOpenPersonalizedAd(boolean open) {
        openPersonalizedAd = open;
    }
}
