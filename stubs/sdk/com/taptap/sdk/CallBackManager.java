package com.taptap.sdk;

import android.content.Intent;

import java.util.HashMap;

/** Stand-in for TapTap's login SDK (not served): hands TapTap's answer, given to the activity, to the registered callback. */
public class CallBackManager {
    private final HashMap<Integer, TapTapLoginCallback<LoginResponse>> m_callbacks = new HashMap<>();

    void register(int requestCode, TapTapLoginCallback<LoginResponse> callback) {
        m_callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        TapTapLoginCallback<LoginResponse> callback = m_callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        AccessToken token;
        try {
            token = TapTapAuth.decode(resultCode, data);
        } catch (Exception e) {
            callback.onError(e);
            return true;
        }
        if (token == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResponse(token));
        }
        return true;
    }

    public static class Factory {
        public static CallBackManager create() {
            return new CallBackManager();
        }
    }
}
