package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): hears how a share ended. */
public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
