package com.excelliance.lbsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Lebian (an update service whose server can't be had): queryUpdate compares the installed
 * version code with the latest one that the local setting names (shared preferences PREFS: int
 * KEY_LATEST, boolean KEY_FORCE) and answers on the main thread. Without that setting, or without the
 * installed version, the request fails.
 */
public class LebianSdk {
    public static final String PREFS = "lbsdk_update";
    public static final String KEY_LATEST = "latestVersionCode";
    public static final String KEY_FORCE = "forceUpdate";

    static final int NO_UPDATES = 2;
    static final int HAS_UPDATE = 3;
    static final int HAS_FORCE_UPDATE = 4;
    static final int REQUEST_FAILED = -1;

    public static void queryUpdate(Context context, final IQueryUpdateCallback callback, String tag) {
        int result;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            if (!prefs.contains(KEY_LATEST)) {
                result = REQUEST_FAILED;
            } else if (installed >= prefs.getInt(KEY_LATEST, 0)) {
                result = NO_UPDATES;
            } else {
                result = prefs.getBoolean(KEY_FORCE, false) ? HAS_FORCE_UPDATE : HAS_UPDATE;
            }
        } catch (Exception e) {
            Log.e("LebianSdk", "queryUpdate " + tag + ": " + e);
            result = REQUEST_FAILED;
        }
        final int answer = result;
        new Handler(Looper.getMainLooper()).post(() -> callback.onUpdateResult(answer));
    }
}
