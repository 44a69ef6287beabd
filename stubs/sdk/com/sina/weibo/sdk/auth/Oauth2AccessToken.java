package com.sina.weibo.sdk.auth;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): a sign-in's token. */
public class Oauth2AccessToken {
    public Oauth2AccessToken(String uid, String accessToken) {
    }
}
