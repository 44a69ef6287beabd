/*
 * A headless fragment sends TapTap's authorize request and, on the answer, removes itself and
 * reports success, cancel or error to the registered callback, or drops it when none is set.
 */
package com.taptap.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for TapTap's login SDK (not served): the v3 login. startTapLogin adds a headless fragment to the
 * activity that asks TapTap for a result and hands the answer to the registered callback.
 */
public class TapLoginHelper {
    static final int REQUEST_CODE = 0x7A02;
    private static String s_clientId;
    private static TapLoginResultCallback s_callback;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    public static void init(Context context, String clientId) {
        s_clientId = clientId;
    }

    public static void registerLoginCallback(TapLoginResultCallback callback) {
        s_callback = callback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        AuthFragment fragment = new AuthFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "TapLoginHelper").commitNow();
        fragment.startActivityForResult(TapTapAuth.request(s_clientId, permissions), REQUEST_CODE);
    }

    public static void logout() {
        TapTapAuth.logout();
    }

    public static Profile getCurrentProfile() {
        return Profile.getCurrentProfile();
    }

    /** Receives TapTap's answer for the activity, then leaves it. */
    public static class AuthFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (requestCode != REQUEST_CODE || s_callback == null) {
                return;
            }
            AccessToken token;
            try {
                token = TapTapAuth.decode(resultCode, data);
            } catch (Exception e) {
                s_callback.onLoginError(new AccountGlobalError(e.getMessage()));
                return;
            }
            if (token == null) {
                s_callback.onLoginCancel();
            } else {
                s_callback.onLoginSuccess(token);
            }
        }
    }
}
