/*
 * Drives the TapTap login module through its protocol. A LoginRequest must start a TapTap activity
 * for a result, and the fake answer delivered to it decides the LoginRequestResult. The tests
 * cover SDKInit with and without a configured client id, a successful login whose union id stays
 * readable until Logout, and the answers for a cancel and for an error extra.
 */
package com.gallaria.taptaplogin;

import android.app.Activity;
import android.content.Intent;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.cisframework.CISMainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISTapTapLoginTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.taptaplogin";

    /**
     * Sends a LoginRequest, checks the intent it started (TapTap package, first permission
     * public_profile), and feeds that intent back with the given result code and extras. The reply
     * must carry the same message id as the request. Returns the reply's result object.
     */
    private JsonObject login(long id, int resultCode, Intent answer) {
        send(PROTOCOL, "LoginRequest", id, "{\"data\":{}}");
        ShadowActivity.IntentForResult request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals("com.taptap", request.intent.getPackage());
        assertEquals("public_profile", request.intent.getStringArrayExtra("permissions")[0]);
        shadowOf(launcher.get()).receiveResult(request.intent, resultCode, answer);
        assertEquals(id, sent.get(sent.size() - 1).get("MessageId").getAsLong());
        return lastSent("LoginRequestResult").getAsJsonObject("result");
    }

    /**
     * Reads the user data synchronously; the message id 20 is arbitrary because call returns the
     * answer directly.
     */
    private JsonObject loginUserData() {
        return call(PROTOCOL, "GetLoginUserData", 20, "{}").getAsJsonObject("Properties").getAsJsonObject("result");
    }

    @Test
    public void sdkInitSucceedsOnlyWithAClientId() throws Exception {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        assertTrue(lastSent("SDKInitResult").get("success").getAsBoolean());
        assertEquals("TapTapLoginSDKInfo", lastSent("SDKInitResult").get("sdkId").getAsString());
        // Removing the client id takes effect only after a new main activity is set up, so SDKInit
        // below runs against the changed config.
        setConfig(CISTapTapLogin.class.getName(), "ClientID", null);
        Robolectric.buildActivity(CISMainActivity.class).setup();
        int before = sent.size();
        send(PROTOCOL, "SDKInit", 2, "{\"data\":{}}");
        // Exactly one message must be sent for the second SDKInit, and it must report failure.
        assertEquals(before + 1, sent.size());
        assertFalse(lastSent("SDKInitResult").get("success").getAsBoolean());
    }

    @Test
    public void loginGivesTheTokenAndTheUnionIdUntilLogout() {
        Intent answer = new Intent().putExtra("kid", "k2").putExtra("access_token", "t2").putExtra("mac_key", "m2")
                .putExtra("name", "Su").putExtra("unionid", "union-2");
        JsonObject result = login(5, Activity.RESULT_OK, answer);
        assertTrue(result.get("success").getAsBoolean());
        JsonObject extra = result.getAsJsonObject("data").getAsJsonObject("extra");
        assertEquals("k2", extra.get("kid").getAsString());
        assertEquals("t2", extra.get("access_token").getAsString());
        assertEquals("m2", extra.get("mac_key").getAsString());
        // The union id from the login answer is what GetLoginUserData reports as userid.
        assertEquals("union-2", loginUserData().getAsJsonObject("data").get("userid").getAsString());

        // After Logout, the stored user data must report success false.
        send(PROTOCOL, "Logout", 6, "{}");
        assertFalse(loginUserData().get("success").getAsBoolean());
    }

    @Test
    public void cancelAndErrorAreAnsweredAsErrors() {
        JsonObject cancel = login(7, Activity.RESULT_CANCELED, null);
        assertFalse(cancel.get("success").getAsBoolean());
        assertEquals("user cancel", cancel.getAsJsonObject("error").get("msg").getAsString());
        // A cancel is reported with subCode 0. An error extra on an OK result gives subCode -1,
        // with the extra's text as msg.
        assertEquals(0, cancel.getAsJsonObject("error").get("subCode").getAsInt());
        JsonObject error = login(8, Activity.RESULT_OK, new Intent().putExtra("error", "token expired")).getAsJsonObject("error");
        assertEquals("token expired", error.get("msg").getAsString());
        assertEquals(-1, error.get("subCode").getAsInt());
    }
}
