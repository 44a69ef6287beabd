package com.taptap.pay.sdk.library;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for TapTap's licence check (not served). No licence server can be had, so the check always
 * refuses: it never calls onLicenseSuccess and shows the refusal over the activity.
 */
public class TapLicenseHelper {
    private static TapLicenseCallback s_callback;

    public static void setLicenseCallback(TapLicenseCallback callback) {
        s_callback = callback;
    }

    public static void check(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("TapTap")
                .setMessage("This copy of the game is not licensed through TapTap.")
                .setCancelable(false)
                .show();
    }
}
