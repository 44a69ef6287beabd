package com.taptap.sdk;

import android.app.Activity;

/** Stand-in for TapTap's login SDK (not served): the old login API; the request goes to TapTap for a result. */
public class LoginManager {
    static final int REQUEST_CODE = 0x7A01;
    private static final LoginManager s_instance = new LoginManager();

    public static LoginManager getInstance() {
        return s_instance;
    }

    public void registerCallback(CallBackManager manager, TapTapLoginCallback<LoginResponse> callback) {
        manager.register(REQUEST_CODE, callback);
    }

    public void logInWithReadPermissions(Activity activity, String... permissions) {
        activity.startActivityForResult(TapTapAuth.request(TapTapSdk.s_clientId, permissions), REQUEST_CODE);
    }

    public void logout() {
        TapTapAuth.logout();
    }
}
