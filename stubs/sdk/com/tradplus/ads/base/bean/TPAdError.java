package com.tradplus.ads.base.bean;

/** Stand-in for TradPlus (an ad service, not served): why an ad failed, as a code and a message. */
public class TPAdError {
    private final int code;
    private final String msg;

    public TPAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMsg() {
        return msg;
    }
}
