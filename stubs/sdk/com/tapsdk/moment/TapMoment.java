package com.tapsdk.moment;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

/**
 * Stand-in for TapTap's community (moment) SDK (not served). open shows the client's community page in a
 * dialog over the activity given to init, in the orientation asked for; close dismisses it. fetchNotification
 * answers the unread count: 0, as no community service runs here. Each outcome reaches the callback.
 */
public class TapMoment {
    public static final int ORIENTATION_SENSOR = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    public static final int CALLBACK_CODE_GET_NOTICE_SUCCESS = 20000;
    public static final int CALLBACK_CODE_GET_NOTICE_FAIL = 20100;
    public static final int CALLBACK_CODE_MOMENT_APPEAR = 30000;
    public static final int CALLBACK_CODE_MOMENT_DISAPPEAR = 30100;

    private static Activity s_activity;
    private static String s_clientId;
    private static TapMomentCallback s_callback;
    private static Dialog s_page;

    public interface TapMomentCallback {
        void onCallback(int code, String message);
    }

    public static void init(Activity activity, String clientId) {
        s_activity = activity;
        s_clientId = clientId;
        s_page = null;
    }

    public static void setCallback(TapMomentCallback callback) {
        s_callback = callback;
    }

    private static void answer(int code, String message) {
        if (s_callback != null) {
            s_callback.onCallback(code, message);
        }
    }

    public static void open(int orientation) {
        if (s_activity == null || (s_page != null && s_page.isShowing())) {
            return;
        }
        final Activity activity = s_activity;
        final int previous = activity.getRequestedOrientation();
        WebView page = new WebView(activity);
        page.loadUrl("https://www.taptap.cn/moments?client_id=" + s_clientId);
        s_page = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        s_page.setContentView(page);
        s_page.setOnDismissListener(dialog -> {
            activity.setRequestedOrientation(previous);
            answer(CALLBACK_CODE_MOMENT_DISAPPEAR, "moment closed");
        });
        activity.setRequestedOrientation(orientation);
        s_page.show();
        answer(CALLBACK_CODE_MOMENT_APPEAR, "moment opened");
    }

    public static void close() {
        if (s_page != null && s_page.isShowing()) {
            s_page.dismiss();
        }
    }

    public static void fetchNotification() {
        if (s_activity == null) {
            answer(CALLBACK_CODE_GET_NOTICE_FAIL, "TapMoment is not initialised");
        } else {
            answer(CALLBACK_CODE_GET_NOTICE_SUCCESS, "0");
        }
    }
}
