package com.sina.weibo.sdk.auth;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): a sign-in's token. */
public class Oauth2AccessToken {
    public final String uid;
    public final String accessToken;

    public Oauth2AccessToken(String uid, String accessToken) {
        this.uid = uid;
        this.accessToken = accessToken;
    }
}
