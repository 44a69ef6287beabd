package com.taptap.forum;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Stand-in for TapTap's forum SDK (not served): openTapTapForum shows the forum page of the config's app
 * (the config's uri when given) in a dialog over the activity, in the config's orientation, which the
 * activity gets back when the page is dismissed. The listener hears the page appear and disappear.
 */
public class TapTapSdk {
    public static final int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public static final int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

    private static TapTapSdkListener s_listener;

    public interface TapTapSdkListener {
        void onForumAppear();

        void onForumDisappear();
    }

    public static class Config {
        public String appid;
        public int orientation;
        public String uri;
        public Locale locale;
        public String site;
    }

    public static void setListener(TapTapSdkListener listener) {
        s_listener = listener;
    }

    public static void openTapTapForum(final Activity activity, Config config) {
        String host = "cn".equals(config.site) ? "https://www.taptap.cn" : "https://www.taptap.io";
        String url = config.uri != null ? config.uri : host + "/app/" + config.appid + "/topic"
                + (config.locale == null ? "" : "?hl=" + config.locale.toLanguageTag());
        final int previous = activity.getRequestedOrientation();
        WebView page = new WebView(activity);
        page.loadUrl(url);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(page);
        dialog.setOnDismissListener(d -> {
            activity.setRequestedOrientation(previous);
            if (s_listener != null) {
                s_listener.onForumDisappear();
            }
        });
        activity.setRequestedOrientation(config.orientation);
        dialog.show();
        if (s_listener != null) {
            s_listener.onForumAppear();
        }
    }
}
