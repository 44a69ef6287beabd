/*
 * Exercises the Weibo social bridge through SocialHarness. answer(int) returns an activity result
 * carrying the Weibo SDK's result code. The tests cover SDKInit, the supported types and shares
 * refused before sending. They also cover the compression of a large image and how the OK, cancel
 * and fail results map, including a return by another route, which counts as a cancel.
 */
package com.gallaria.weibo;

import android.app.Activity;
import android.content.Intent;

import com.gallaria.cisframework.SocialHarness;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static com.sina.weibo.sdk.openapi.WBAPIFactory.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CISWeiboTest extends SocialHarness {
    public CISWeiboTest() {
        super("com.gallaria.weibo");
    }

    /**
     * The activity result is always RESULT_OK; the share's outcome travels only in EXTRA_RESULT.
     */
    private void answer(int result) {
        answer(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result));
    }

    @Test
    public void sdkInitIdTypesAndSharesWeiboCannotTake() {
        send("SDKInit", 1, "{}");
        assertTrue(lastSent("SDKInitResult").get("success").getAsBoolean());
        assertEquals("WeiboSocialSDKInfo", ret("GetSDKId", "{'category':0}").get("id").getAsString());
        assertEquals("['Image']", data("GetSupportedShareTypes", "{'socialType':'SinaWeibo'}"));
        assertEquals("['SinaWeibo']", data("GetSupportedSocialTypes", "{}"));
        // A later activity: no second registration.
        Robolectric.buildActivity(Activity.class).setup();
        share("SinaWeibo", "Image", "", 2);
        // Before Weibo is installed, any share is refused with 104, and exactly one reply is sent.
        assertEquals("104 0 App not installed", error(2));
        assertEquals(1, count("ShareContentResult"));
        install(WEIBO_PACKAGE);
        share("SinaWeibo", "Text", "", 3);
        assertEquals("103 0 ShareType not supported", error(3));
        share("QQ", "Image", "", 4);
        assertEquals("103 1 SocialType not supported", error(4));
    }

    @Test
    public void imageSharesAnswerFromWeibosResult() throws Exception {
        install(WEIBO_PACKAGE);
        File big = noise(700);
        send("ShareContent", 2, "{'socialType':'SinaWeibo','shareType':'Image','content':{'imagePath':'" + big.getPath() + "'}}");
        File compressed = new File(launcher.get().getExternalCacheDir(), "compress_output.jpg");
        // The source file is over 400 << 10 = 409600 bytes, so the app writes a compressed JPEG of
        // at most that size to the external cache before sharing.
        assertTrue(big.length() > 400 << 10 && compressed.length() > 0 && compressed.length() <= 400 << 10);
        answer(RESULT_OK);
        assertTrue(shared(2));

        String small = noise(64).getPath();
        share("SinaWeibo", "Image", small, 3);
        answer(RESULT_CANCEL);
        assertEquals("102 0 User cancel", error(3));
        share("SinaWeibo", "Image", small, 4);
        answer(RESULT_FAIL);
        // A failed result maps to 101 and code 2; the rest of the text isn't checked.
        assertTrue(error(4).startsWith("101 2"));

        // Back another way: a cancel; Weibo's late answer is dropped.
        share("SinaWeibo", "Image", small, 5);
        launcher.newIntent(new Intent());
        assertEquals("102 1 User cancel", error(5));
        answer(RESULT_OK);
        // Shares 2 to 5 make four replies, and Weibo's late OK for share 5 adds none.
        assertEquals(4, count("ShareContentResult"));
    }
}
