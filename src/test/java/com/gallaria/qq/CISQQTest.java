/*
 * Tests the QQ social module through SocialHarness: login and its stored session, Logout and
 * ClearSession, image sharing to QQ and QZone, and the errors for unsupported types, unsupported
 * targets and a missing QQ app. QQ is faked by installing its package. The activity the module
 * starts for a result is answered with a response extra and an error code in Tencent's format.
 */
package com.gallaria.qq;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gallaria.cisframework.SocialHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static android.app.Activity.*;
import static com.tencent.tauth.Tencent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CISQQTest extends SocialHarness {
    public CISQQTest() {
        super("com.gallaria.qq");
    }

    /**
     * Wraps the harness answer with QQ's extras: the response JSON, an error code, and the fixed
     * message qq error, which error() shows as the msg part.
     */
    private ShadowActivity.IntentForResult answer(int resultCode, String response, int errorCode) {
        return answer(resultCode, new Intent().putExtra(EXTRA_RESPONSE, response)
                .putExtra(EXTRA_ERROR_CODE, errorCode).putExtra(EXTRA_ERROR_MESSAGE, "qq error"));
    }

    private void login(long id) {
        send("LoginRequest", id, "{}");
    }

    private String loginResult(long id) {
        return result("LoginRequestResult", id).toString().replace('"', '\'');
    }

    @Test
    public void loginAnswersFromQQAndLogoutEndsIt() {
        send("SDKInit", 1, "{}");
        login(2);
        // Without QQ installed, login answers at once with this text instead of starting QQ.
        assertTrue(loginResult(2).contains("'show h5. No callback'"));
        install(QQ_PACKAGE);
        login(3);
        // The request started uses REQUEST_LOGIN; ret 0 with openid and access_token becomes
        // userid and token in the result.
        assertEquals(REQUEST_LOGIN, answer(RESULT_OK, "{'ret':0,'openid':'o1','access_token':'t1'}", 0).requestCode);
        assertTrue(loginResult(3).contains("{'userid':'o1','token':'t1'}"));
        SharedPreferences session = app().getSharedPreferences(SESSION, 0);
        assertEquals("o1", session.getString("openid", null));
        send("Logout", 4, "{}");
        // Logout erases the stored openid, and ClearSession does the same after a fresh login.
        assertNull(session.getString("openid", null));
        login(7);
        answer(RESULT_OK, "{'ret':0,'openid':'o1','access_token':'t1'}", 0);
        send("ClearSession", 8, "{}");
        assertNull(session.getString("openid", null));

        login(5);
        answer(RESULT_OK, null, 110);
        // A null response with error code 110 fails, and 110 shows as the subCode.
        assertTrue(loginResult(5).contains("'subCode':110"));
        login(6);
        answer(RESULT_OK, null, 0);
        // A null response with code 0 counts as a user cancel.
        assertTrue(loginResult(6).contains("'user cancel'"));
    }

    @Test
    public void imageSharesAnswerFromQQsResult() throws Exception {
        send("SDKInit", 1, "{}");
        install(QQ_PACKAGE);
        File big = noise(1400);
        share("QQ", "Image", big.getPath(), 2);
        File out = new File(answer(RESULT_OK, "{'ret':0}", 0).intent.getStringExtra("imageLocalUrl"));
        assertTrue(shared(2));
        // 5 << 20 is 5,242,880 bytes. The 1400-pixel source is larger, while the file handed to QQ
        // as imageLocalUrl must be non-empty and no larger.
        assertTrue(big.length() > 5 << 20 && out.length() > 0 && out.length() <= 5 << 20);

        String small = noise(64).getPath();
        share("QZone", "Image", small, 3);
        answer(RESULT_OK, null, -30);
        // A QZone failure gives code 101, with QQ's code -30 as subCode and QQ's message.
        assertEquals("101 -30 qq error", error(3));
        share("QQ", "Image", small, 4);
        answer(RESULT_OK, null, 0);
        // A result with no response and code 0 on a QQ share is a cancel, code 102.
        assertEquals("102 0 user cancel", error(4));
        // Back from the icon: a cancel counts as shared.
        share("QZone", "Image", small, 5);
        answer(RESULT_CANCELED, null, 0);
        assertTrue(shared(5));
        // A login cancelled after the share is answered leaves the next share's cancel a cancel.
        login(6);
        answer(RESULT_CANCELED, null, 0);
        share("QQ", "Image", small, 7);
        answer(RESULT_OK, null, 0);
        assertEquals("102 0 user cancel", error(7));
    }

    @Test
    public void sdkInitTypesAndSharesQQCannotTake() {
        send("SDKInit", 1, "{}");
        send("SDKInit", 1, "{}");
        // Two inits leave 9 messages sent in all, startup included.
        assertEquals(9, sent.size());
        assertEquals("QQSocialSDKInfo", ret("GetSDKId", "{'category':0}").get("id").getAsString());
        assertEquals("['Image']", data("GetSupportedShareTypes", "{'socialType':'QZone'}"));
        // With QQ not installed no social type is supported, yet QZone still lists Image as a
        // share type.
        assertEquals("[]", data("GetSupportedSocialTypes", "{}"));
        // A later activity: no second registration.
        Robolectric.buildActivity(Activity.class).setup();
        share("QQ", "Text", "", 2);
        // Rejections all use code 103. subCode 0 is an unsupported share type, 1 an unsupported
        // social type, and 2 a missing QQ app for both QQ and QZone.
        assertEquals("103 0 ShareType not supported", error(2));
        share("SinaWeibo", "Image", "", 3);
        assertEquals("103 1 SocialType not supported", error(3));
        share("QQ", "Image", "", 4);
        assertEquals("103 2 share not supported", error(4));
        share("QZone", "Image", "", 5);
        assertEquals("103 2 share not supported", error(5));
        // Each rejected share got exactly one result.
        assertEquals(4, count("ShareContentResult"));
        install(QQ_PACKAGE);
        // Installing QQ makes both targets supported.
        assertEquals("['QQ','QZone']", data("GetSupportedSocialTypes", "{}"));
    }
}
