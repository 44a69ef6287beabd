/*
 * Drives the web view bridge through the harness, where launcher is the game's activity
 * controller. WebView_Open with concurrent true shows the page in a dialog owned by the game's
 * activity. With concurrent false it starts CISWebViewActivity, which each test builds itself from
 * the started intent, since Robolectric only records started activities. The tests check that
 * SDKInit answers for one category only, that Hide and Show toggle the dialog or close and reopen
 * the page, that switching mode hides the other view, and that the dialog follows a recreated game
 * activity.
 */
package com.gallaria.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.cisframework.CISMainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISWebViewTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.webview";

    /**
     * The properties are built by string concatenation, so the url must not contain characters
     * that need JSON escaping.
     */
    private void open(String url, boolean concurrent) {
        send(PROTOCOL, "WebView_Open", 5, "{\"url\":\"" + url + "\",\"concurrent\":" + concurrent + "}");
    }

    /**
     * Robolectric's shadow records the last URL passed to loadUrl, so this reads what the view was
     * told to load.
     */
    private static String loadedUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void sdkInitAnswersForTheSupplyCategoryOnly() {
        // Category 0 gets no SDKInitResult at all, while category 2 gets a success naming the
        // supplementary SDK id.
        send(PROTOCOL, "SDKInit", 1, "{\"category\":0,\"data\":{}}");
        assertNull(lastSent("SDKInitResult"));

        send(PROTOCOL, "SDKInit", 2, "{\"category\":2,\"data\":{}}");
        JsonObject result = lastSent("SDKInitResult");
        assertTrue(result.get("success").getAsBoolean());
        assertEquals("WebViewSupplementarySDKInfo", result.get("sdkId").getAsString());
        assertTrue(call(PROTOCOL, "WebView_IsSupported", 3, "{}").getAsJsonObject("Properties").get("isSupported").getAsBoolean());
    }

    @Test
    public void concurrentOpenShowsTheDialogThatHideAndShowToggle() {
        // An SDK screen opened and closed over the game does not become the dialog's host.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        open("https://example.com/news", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(launcher.get(), dialog.getOwnerActivity());
        assertTrue(dialog.isShowing());
        assertEquals("https://example.com/news", loadedUrl(dialog.findViewById(R.id.ciswebview_dialog)));

        send(PROTOCOL, "WebView_Hide", 6, "{}");
        assertFalse(dialog.isShowing());
        send(PROTOCOL, "WebView_Show", 7, "{}");
        assertTrue(dialog.isShowing());

        // The game's activity recreated: the next page opens on a dialog of the new activity.
        launcher.pause().stop().destroy();
        CISMainActivity game = Robolectric.buildActivity(CISMainActivity.class).setup().get();
        open("https://example.com/news2", true);
        // Opening on the new activity dismisses the old dialog and shows a fresh one owned by the
        // new activity.
        assertFalse(dialog.isShowing());
        assertEquals(game, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchingModeHidesTheOtherView() {
        open("https://example.com/news", true);
        Dialog dialog = ShadowDialog.getLatestDialog();

        open("https://example.com/help", false);
        assertFalse(dialog.isShowing());
        // Activity mode starts CISWebViewActivity from the launcher; building it from that intent
        // shows which URL it loads.
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(CISWebViewActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CISWebViewActivity> page = Robolectric.buildActivity(CISWebViewActivity.class, started).setup();
        try {
            assertEquals("https://example.com/help", loadedUrl(page.get().findViewById(R.id.webview)));

            // Returning to concurrent mode finishes the activity page and shows the same dialog
            // again, now with the new URL.
            open("https://example.com/news2", true);
            assertTrue(page.get().isFinishing());
            assertTrue(dialog.isShowing());
            assertEquals("https://example.com/news2", loadedUrl(dialog.findViewById(R.id.ciswebview_dialog)));
        } finally {
            // The page is destroyed whatever the assertions do, so no test ends with it still
            // alive.
            page.pause().stop().destroy();
        }
    }

    @Test
    public void hideAndShowInActivityModeCloseAndReopenThePage() {
        open("https://example.com/help", false);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        ActivityController<CISWebViewActivity> page = Robolectric.buildActivity(CISWebViewActivity.class, started).setup();
        // Show must later reopen the most recently opened URL, faq, not help.
        open("https://example.com/faq", false);

        send(PROTOCOL, "WebView_Hide", 6, "{}");
        assertTrue(page.get().isFinishing());
        // Hide only makes the page finish, so the test destroys it by hand before Show.
        page.pause().stop().destroy();

        send(PROTOCOL, "WebView_Show", 7, "{}");
        Intent reopened = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals("https://example.com/faq", reopened.getStringExtra("url"));
    }
}
