package com.tencent.tauth;

/** Stand-in for QQ's SDK (com.tencent.tauth, not served): hears how a login or share request ended. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
