package com.tencent.tauth;

/** Stand-in for QQ's SDK (com.tencent.tauth, not served): an error that QQ answered. */
public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "[" + errorCode + "] " + errorMessage + (errorDetail == null ? "" : ": " + errorDetail);
    }
}
