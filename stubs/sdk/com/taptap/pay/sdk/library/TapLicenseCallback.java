package com.taptap.pay.sdk.library;

/** Stand-in for TapTap's licence check (not served): told when the licence is confirmed, which never happens here. */
public interface TapLicenseCallback {
    void onLicenseSuccess();
}
