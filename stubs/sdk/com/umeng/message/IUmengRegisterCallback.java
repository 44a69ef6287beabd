package com.umeng.message;

/** Stand-in for Umeng push's register callback (not served here): the device token, or why there is none. */
public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String desc);
}
