package com.mob;

import android.content.Context;

/**
 * Stand-in for Mob's MobSDK (not served; its SMS and SecVerify services are sign-in services): keeps
 * the application context, the app key and secret, and the user's answer to the privacy policy.
 */
public class MobSDK {
    private static Context s_context;
    private static String s_appKey;
    private static String s_appSecret;
    private static boolean s_policyGranted;

    public static void init(Context context, String appKey, String appSecret) {
        s_context = context.getApplicationContext();
        s_appKey = appKey;
        s_appSecret = appSecret;
    }

    public static void submitPolicyGrantResult(boolean granted) {
        s_policyGranted = granted;
    }

    /** The context given to init, or null before init or while the privacy policy is not granted. */
    public static Context getContext() {
        return s_policyGranted && s_appKey != null && s_appSecret != null ? s_context : null;
    }
}
