/*
 * Exercises the combined TapTap SDK module. SDKInit answers once per request, with an id that
 * depends on the category, and category 1 answers under a different protocol. Login answers follow
 * the result delivered to the started activity, and a request still open when the activity resumes
 * is answered with code 1. The tests also cover the game community dialog and its logged codes,
 * and the anti-addiction answers for several recorded users with the feature on and off. The last
 * test checks that a dialog is showing right after the activity is created.
 */
package com.gallaria.taptapsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.gallaria.cisframework.AppHarness;
import com.google.gson.JsonObject;
import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.taptap.sdk.TapLoginHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISTapTapSDKTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.taptapsdk";

    /**
     * Message id of the most recently sent message, used to check that each reply answers the
     * request that caused it.
     */
    private long lastId() {
        return sent.get(sent.size() - 1).get("MessageId").getAsLong();
    }

    /**
     * Takes the next activity started for a result and delivers the given code and extras to it.
     * This consumes the pending request, so each LoginRequest needs exactly one call here.
     */
    private JsonObject loginResult(int resultCode, Intent answer) {
        ShadowActivity.IntentForResult request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        shadowOf(launcher.get()).receiveResult(request.intent, resultCode, answer);
        return lastSent("LoginRequestResult").getAsJsonObject("result");
    }

    /**
     * Reads the numeric code from the extra of the last AntiAddictionMessage.
     */
    private int antiCode() {
        return lastSent("AntiAddictionMessage").getAsJsonObject("msg").getAsJsonObject("extra").get("code").getAsInt();
    }

    @Test
    public void sdkInitIsAnsweredForSupplyAndLogin() {
        send(PROTOCOL, "SDKInit", 1, "{\"category\":2,\"data\":{}}");
        send(PROTOCOL, "SDKInit", 2, "{\"category\":2,\"data\":{}}");
        // Two SDKInit requests for category 2 must produce exactly one message each.
        assertEquals(2, sent.size());
        assertEquals("TapTapSDKMomentSupplementarySDKInfo", lastSent("SDKInitResult").get("sdkId").getAsString());
        send(PROTOCOL, "SDKInit", 3, "{\"category\":1,\"data\":{}}");
        assertEquals("TapTapSDKLoginSDKInfo", lastSent("SDKInitResult").get("sdkId").getAsString());
        // The category 1 answer is the third sent message, and it goes out under the login
        // protocol, not this module's own.
        assertEquals("com.gallaria.login", sent.get(2).get("Protocol").getAsString());
        assertEquals("TapTapSDKLoginSDKInfo", call(PROTOCOL, "GetSDKId", 4, "{\"category\":1}").getAsJsonObject("Properties").get("id").getAsString());
    }

    @Test
    public void loginAnswersTokenCancelErrorAndPendingOnResume() {
        send(PROTOCOL, "SDKInit", 1, "{\"category\":1,\"data\":{}}");
        send(PROTOCOL, "LoginRequest", 7, "{\"data\":{}}");
        // Peeking leaves the pending request in place, so loginResult can still take it below.
        Intent request = shadowOf(launcher.get()).peekNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {"public_profile"}, request.getStringArrayExtra("permissions"));
        Intent answer = new Intent().putExtra("kid", "k1").putExtra("access_token", "t1").putExtra("mac_key", "m1")
                .putExtra("name", "Lin").putExtra("unionid", "u-1");
        JsonObject ok = loginResult(Activity.RESULT_OK, answer);
        assertEquals(7, lastId());
        assertTrue(ok.get("success").getAsBoolean());
        JsonObject data = ok.getAsJsonObject("data");
        assertEquals("tap", data.get("ptype").getAsString());
        assertEquals("t1", data.getAsJsonObject("extra").get("access_token").getAsString());
        // The client id in the extra comes from the module's configuration, not from the login
        // answer.
        assertEquals("jiangnan-taptap-client-id", data.getAsJsonObject("extra").get("client_id").getAsString());
        assertEquals("k1", data.getAsJsonObject("extra").get("kid").getAsString());
        assertEquals("m1", data.getAsJsonObject("extra").get("mac_key").getAsString());
        assertEquals("Lin", call(PROTOCOL, "getUserName", 8, "{}").getAsJsonObject("Properties").get("name").getAsString());

        send(PROTOCOL, "LoginRequest", 9, "{\"data\":{}}");
        // A cancel is answered with error code 1, and an error extra on an OK result with code 2
        // and that text as msg.
        assertEquals(1, loginResult(Activity.RESULT_CANCELED, null).getAsJsonObject("error").get("code").getAsInt());
        assertEquals(9, lastId());
        send(PROTOCOL, "LoginRequest", 10, "{\"data\":{}}");
        JsonObject error = loginResult(Activity.RESULT_OK, new Intent().putExtra("error", "denied")).getAsJsonObject("error");
        assertEquals(2, error.get("code").getAsInt());
        assertEquals("denied", error.get("msg").getAsString());

        send(PROTOCOL, "LoginRequest", 11, "{\"data\":{}}");
        int before = sent.size();
        // Request 11 is left unanswered. Pausing and resuming must send exactly one message, a
        // code 1 error carrying id 11.
        launcher.pause().resume();
        assertEquals(before + 1, sent.size());
        assertEquals(11, lastId());
        assertEquals(1, lastSent("LoginRequestResult").getAsJsonObject("result").getAsJsonObject("error").get("code").getAsInt());

        send(PROTOCOL, "Logout", 12, "{}");
        // Logout must clear the current profile, after which getUserName has no name field.
        assertNull(TapLoginHelper.getCurrentProfile());
        assertFalse(call(PROTOCOL, "getUserName", 13, "{}").getAsJsonObject("Properties").has("name"));
    }

    @Test
    public void gameCommunityOpensFetchesAndCloses() {
        send(PROTOCOL, "SDKInit", 1, "{\"category\":2,\"data\":{}}");
        send(PROTOCOL, "GameCommunityOpen", 2, "{}");
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        send(PROTOCOL, "GameCommunityFetchNotification", 3, "{}");
        send(PROTOCOL, "GameCommunityClose", 4, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isShowing());
        String logs = ShadowLog.getLogsForTag("CISTapTapSDK").toString();
        // The joined log text is also the failure message, so a failed check shows what was
        // logged.
        assertTrue(logs, logs.contains("code:30000") && logs.contains("code:20000 msg:0") && logs.contains("code:30100"));
    }

    @Test
    public void realNameAndPayLimitsComeFromTheAntiAddictionAnswer() {
        // Records real-name users with ages 30 and 13 in the anti-addiction kit; setUnionID picks
        // which one the later requests are about.
        AntiAddictionKit.recordRealName("adult-1", 30);
        AntiAddictionKit.recordRealName("teen-1", 13);
        send(PROTOCOL, "setUnionID", 1, "{\"id\":\"adult-1\"}");
        send(PROTOCOL, "GetRealNameUserInfo", 20, "{}");
        assertEquals(20, lastId());
        JsonObject info = lastSent("GetRealNameUserInfoResult").getAsJsonObject("result").getAsJsonObject("data");
        assertEquals("adult-1", info.get("userid").getAsString());
        // The reported age is 18 even though 30 was recorded.
        assertEquals(18, info.get("age").getAsInt());
        assertTrue(info.get("isVerified").getAsBoolean() && info.get("isAdult").getAsBoolean());
        send(PROTOCOL, "checkPayLimit", 21, "{\"amount\":64800}");
        // For the adult, checkPayLimit 64800 gives code 2002 and paySuccess gives 2003. An
        // unrecorded id gives 9002 on verify and 2001 on a pay check. For the recorded teen, 6000
        // gives 2001 and 3000 gives 2002.
        assertEquals(2002, antiCode());
        send(PROTOCOL, "paySuccess", 22, "{\"amount\":64800}");
        assertEquals(2003, antiCode());

        send(PROTOCOL, "setUnionID", 23, "{\"id\":\"unknown-1\"}");
        send(PROTOCOL, "RequestRealNameVerify", 24, "{}");
        assertEquals(9002, antiCode());
        assertEquals(24, lastId());
        send(PROTOCOL, "checkPayLimit", 25, "{\"amount\":600}");
        assertEquals(2001, antiCode());

        send(PROTOCOL, "setUnionID", 26, "{\"id\":\"teen-1\"}");
        send(PROTOCOL, "RequestRealNameVerify", 27, "{}");
        send(PROTOCOL, "checkPayLimit", 28, "{\"amount\":6000}");
        assertEquals(2001, antiCode());
        send(PROTOCOL, "checkPayLimit", 29, "{\"amount\":3000}");
        assertEquals(2002, antiCode());
    }

    @Test
    public void withoutAntiAddictionEveryRequestIsRefused() throws Exception {
        setConfig(CISTapTapSDK.class.getName(), "EnableAntiAddiction", "false");
        send(PROTOCOL, "GetRealNameUserInfo", 30, "{}");
        // With anti-addiction disabled, GetRealNameUserInfo fails with code 5 and
        // RequestRealNameVerify answers -1.
        assertEquals(5, lastSent("GetRealNameUserInfoResult").getAsJsonObject("result").getAsJsonObject("error").get("code").getAsInt());
        assertEquals(30, lastId());
        send(PROTOCOL, "RequestRealNameVerify", 31, "{}");
        assertEquals(-1, antiCode());
        sent.clear();
        send(PROTOCOL, "enterGame", 32, "{}");
        send(PROTOCOL, "leaveGame", 33, "{}");
        send(PROTOCOL, "checkPayLimit", 34, "{\"amount\":600}");
        send(PROTOCOL, "paySuccess", 35, "{\"amount\":600}");
        // Each of the four requests after clearing must produce exactly one message, and the last
        // carries code -1.
        assertEquals(4, sent.size());
        assertEquals(-1, antiCode());
    }

    @Test
    public void licenceCheckRunsWhenTheActivityIsCreatedAndRefuses() {
        // The harness has already created the activity, so the dialog must be showing before any
        // message is sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
