/*
 * Checks that the TapTap forum module answers SDKInit and GetSDKId only for category 2 and ignores
 * category 1. Opening the forum must show a dialog whose first content child is a WebView loading
 * the configured app page. The requested orientation switches the main activity between portrait
 * and landscape.
 */
package com.gallaria.taptapforum;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gallaria.cisframework.AppHarness;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISTapTapForumTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.taptapforum";

    @Test
    public void sdkInitAndIdAreForSupplyOnly() {
        send(PROTOCOL, "SDKInit", 1, "{\"category\":1,\"data\":{}}");
        // Category 1 must get no SDKInitResult at all, not a failed one.
        assertNull(lastSent("SDKInitResult"));
        send(PROTOCOL, "SDKInit", 2, "{\"category\":2,\"data\":{}}");
        assertEquals("TapTapForumSupplementarySDKInfo", lastSent("SDKInitResult").get("sdkId").getAsString());
        assertEquals("TapTapForumSupplementarySDKInfo", call(PROTOCOL, "GetSDKId", 3, "{\"category\":2}").getAsJsonObject("Properties").get("id").getAsString());
        assertNull(call(PROTOCOL, "GetSDKId", 4, "{\"category\":1}"));
    }

    @Test
    public void forumOpensForTheConfigAppInPortraitOnlyForOne() {
        send(PROTOCOL, "TapTapForum_OpenTapTapForum", 5, "{\"orientation\":1}");
        Dialog forum = ShadowDialog.getLatestDialog();
        assertTrue(forum.isShowing());
        // The WebView is expected to be the first child of the dialog's content view.
        WebView page = (WebView) ((ViewGroup) forum.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://www.taptap.cn/app/000000/"));
        // An orientation value of 1 maps to portrait here, and 0 maps to landscape below.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launcher.get().getRequestedOrientation());

        send(PROTOCOL, "TapTapForum_OpenTapTapForum", 6, "{\"orientation\":0}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launcher.get().getRequestedOrientation());
    }
}
