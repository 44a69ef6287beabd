package com.sina.weibo.sdk.common;

/** Stand-in for Weibo's SDK (com.sina.weibo.sdk, not served as called here): an error that Weibo answered. */
public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
