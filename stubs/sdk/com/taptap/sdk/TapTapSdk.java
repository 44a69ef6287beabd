package com.taptap.sdk;

import android.content.Context;

/** Stand-in for TapTap's login SDK (not served): keeps the client id that login requests carry. */
public class TapTapSdk {
    static String s_clientId;

    public static void sdkInitialize(Context context, String clientId) {
        s_clientId = clientId;
    }
}
