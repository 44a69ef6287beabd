package com.sina.weibo.sdk.auth;

import android.content.Context;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): the app's key and sign-in settings. */
public class AuthInfo {
    public final String appKey;
    public final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.scope = scope;
    }
}
