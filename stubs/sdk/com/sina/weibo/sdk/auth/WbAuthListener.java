package com.sina.weibo.sdk.auth;

import com.sina.weibo.sdk.common.UiError;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): hears how a sign-in ended. */
public interface WbAuthListener {
    void onComplete(Oauth2AccessToken token);

    void onError(UiError error);

    void onCancel();
}
