/*
 * Exercises the Mob SMS module through the dispatcher. It covers GetSDKId, SDKInit's dependence on
 * the SMS_TOKEN config value, SMS verification and the country-code refresh, error-code mapping
 * when the SMS server refuses, and phone-number verification, which needs a successful
 * preverification first. Answers come back under com.gallaria.sms, not the protocol requests use.
 * Many of them arrive through SDK callbacks on the main looper, so answer idles it before
 * searching. Config values are changed with setConfig before init, and the refusing SMSSDK shadow
 * applies only in the test that names it.
 */
package com.gallaria.mob;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.cisframework.CISMainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import cn.smssdk.EventHandler;
import cn.smssdk.OnSendMessageHandler;
import cn.smssdk.SMSSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISMobSDKTest extends AppHarness {
    /**
     * Requests go to this protocol, while answer expects replies under com.gallaria.sms.
     */
    private static final String PROTOCOL = "com.gallaria.mob.sms";

    /** The SMS server refusing every request with the message it is given. */
    @Implements(SMSSDK.class)
    public static class ShadowRefusingSMSSDK {
        /**
         * Kept from registerEventHandler so that later requests can call back into the module at
         * once.
         */
        static EventHandler handler;
        /**
         * Message carried by each refusal; the test sets it per case, and null is one of the
         * cases.
         */
        static String answer;

        @Implementation
        protected static void registerEventHandler(EventHandler h) {
            handler = h;
        }

        @Implementation
        protected static void getVerificationCode(String zone, String phone, String tempId, OnSendMessageHandler l) {
            // Calls back with RESULT_ERROR and a Throwable holding answer before
            // getVerificationCode returns.
            handler.afterEvent(SMSSDK.EVENT_GET_VERIFICATION_CODE, SMSSDK.RESULT_ERROR, new Throwable(answer));
        }

        @Implementation
        protected static void getSupportedCountries() {
            handler.afterEvent(SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES, SMSSDK.RESULT_ERROR, new Throwable(answer));
        }
    }

    private void init() {
        // Category 5 is the one for which GetSDKId answers MobSMSSDKInfo.
        send(PROTOCOL, "SDKInit", 1, "{\"category\":5,\"data\":{}}");
    }

    /** The last message sent under that name, whole; the main looper runs first (SDK callbacks). */
    private JsonObject answer(String name) {
        // Idling first lets callbacks posted by the SDK send their answers before the list is
        // searched.
        ShadowLooper.idleMainLooper();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).get("Name").getAsString().equals(name)) {
                assertEquals("com.gallaria.sms", sent.get(i).get("Protocol").getAsString());
                return sent.get(i);
            }
        }
        return null;
    }

    private JsonObject verify(long id, String type, String zone, String phone) {
        send(PROTOCOL, "RequestVerification", id, "{\"verifyType\":\"" + type + "\",\"zone\":\"" + zone
                + "\",\"phoneOrCode\":\"" + phone + "\",\"tempId\":\"1\"}");
        JsonObject ret = answer("RequestVerificationResult");
        // The result must carry the request's own id, which is how the engine matches a late
        // callback to its request.
        assertEquals(id, ret.get("MessageId").getAsLong());
        return ret.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    @Test
    public void registersAtStartAndInitNeedsTheKeys() throws Exception {
        assertEquals("MobSMSSDKInfo", call(PROTOCOL, "GetSDKId", 1, "{\"category\":5}").getAsJsonObject("Properties").get("id").getAsString());
        // A call for another category gets no reply at all.
        assertNull(call(PROTOCOL, "GetSDKId", 2, "{\"category\":2}"));

        // Without SMS_TOKEN init fails, but the failure still names the SDK id.
        setConfig(CISMobSDK.class.getName(), "SMS_TOKEN", null);
        init();
        JsonObject result = answer("SDKInitResult").getAsJsonObject("Properties");
        assertFalse(result.get("success").getAsBoolean());
        assertEquals("MobSMSSDKInfo", result.get("sdkId").getAsString());

        setConfig(CISMobSDK.class.getName(), "SMS_TOKEN", "secret");
        init();
        assertTrue(answer("SDKInitResult").getAsJsonObject("Properties").get("success").getAsBoolean());
    }

    @Test
    public void smsCodeAndCountryCodesWithoutSecVerify() throws Exception {
        // Without SecVerifyEnabled only SMS is offered; with the default config, as in the last
        // test, PhoneNumber is listed too.
        setConfig(CISMobSDK.class.getName(), "SecVerifyEnabled", null);
        init();
        assertEquals("[\"SMS\"]", call(PROTOCOL, "GetSupportedVerifyType", 2, "{}").getAsJsonObject("Properties").get("types").toString());

        send(PROTOCOL, "RefreshSMSCountryCode", 3, "{}");
        JsonObject countries = answer("RefreshSMSCountryCodeResult");
        assertEquals(3, countries.get("MessageId").getAsLong());
        assertEquals("86", countries.getAsJsonObject("Properties").getAsJsonArray("countries").get(0).getAsJsonObject().get("zone").getAsString());

        // Another activity closing leaves the SMS answers on, and so does the game's activity being recreated.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        launcher.pause().stop().destroy();
        Robolectric.buildActivity(CISMainActivity.class).setup();
        // Zone 86 with an 11-digit number succeeds, and the result echoes the phone, the zone and
        // the type used.
        JsonObject ok = verify(4, "SMS", "86", "13800138000");
        assertTrue(ok.get("success").getAsBoolean());
        assertEquals("13800138000", ok.getAsJsonObject("data").get("phone").getAsString());
        assertEquals("86", ok.getAsJsonObject("data").get("zone").getAsString());
        assertEquals("SMS", ok.getAsJsonObject("data").get("usedType").getAsString());

        // The short number 12345 is rejected with ER_SMS_INVALID_PHONE_NUMBER and subCode 603.
        JsonObject bad = verify(5, "SMS", "86", "12345");
        assertFalse(bad.get("success").getAsBoolean());
        assertEquals("ER_SMS_INVALID_PHONE_NUMBER", bad.getAsJsonObject("data").get("errcode").getAsString());
        assertEquals(603, bad.getAsJsonObject("error").get("subCode").getAsInt());

        // With SecVerify off, preverification is refused with this message.
        send(PROTOCOL, "RequestPNVPreverification", 6, "{}");
        assertEquals("SecVerify is not enabled", answer("PNVPreVerificationResult").getAsJsonObject("Properties")
                .getAsJsonObject("result").getAsJsonObject("error").get("msg").getAsString());
    }

    @Test
    @Config(instrumentedPackages = "cn.smssdk", shadows = ShadowRefusingSMSSDK.class)
    public void refusedCodesMapTheirStatus() {
        init();
        // Statuses 467 and 601 both map to the frequency limit. A status of 500, a message that is
        // not JSON and a null message all fall back to a send failure.
        String[][] cases = {{"{\"status\":467}", "ER_SMS_FREQUENCY_LIMIT"}, {"{\"status\":601}", "ER_SMS_FREQUENCY_LIMIT"},
                {"{\"status\":500}", "ER_SMS_SEND_FAIL"}, {"not json", "ER_SMS_SEND_FAIL"}, {null, "ER_SMS_SEND_FAIL"}};
        for (String[] c : cases) {
            ShadowRefusingSMSSDK.answer = c[0];
            // Cleared so that the only RequestVerificationResult found is this case's.
            sent.clear();
            JsonObject ret = verify(7, "SMS", "86", "13800138000");
            assertFalse(ret.get("success").getAsBoolean());
            // The case's input is the assertion message, so a failure names the refusal that
            // mapped wrongly.
            assertEquals(c[0], c[1], ret.getAsJsonObject("data").get("errcode").getAsString());
        }
        send(PROTOCOL, "RefreshSMSCountryCode", 8, "{}");
        JsonObject countries = answer("RefreshSMSCountryCodeResult");
        assertEquals(8, countries.get("MessageId").getAsLong());
        // A refused country list is still answered, with the request's id and an empty array.
        assertEquals(0, countries.getAsJsonObject("Properties").getAsJsonArray("countries").size());
    }

    @Test
    public void phoneNumberVerificationNeedsASuccessfulPreverification() {
        init();
        assertEquals("[\"PhoneNumber\",\"SMS\"]", call(PROTOCOL, "GetSupportedVerifyType", 2, "{}").getAsJsonObject("Properties").get("types").toString());
        // Verifying by phone number before any preverification fails with this message.
        assertEquals("PreVerify is required to be called first.",
                verify(3, "PhoneNumber", "", "").getAsJsonObject("error").get("msg").getAsString());

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, preverification fails, and the next phone-number verification fails too
        // because no preverification has succeeded.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        send(PROTOCOL, "RequestPNVPreverification", 4, "{}");
        assertFalse(answer("PNVPreVerificationResult").getAsJsonObject("Properties").getAsJsonObject("result").get("success").getAsBoolean());
        assertFalse(verify(5, "PhoneNumber", "", "").get("success").getAsBoolean());

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // With a ready SIM, preverification succeeds and its result carries its own id 6.
        send(PROTOCOL, "RequestPNVPreverification", 6, "{}");
        JsonObject pre = answer("PNVPreVerificationResult");
        assertEquals(6, pre.get("MessageId").getAsLong());
        assertTrue(pre.getAsJsonObject("Properties").getAsJsonObject("result").get("success").getAsBoolean());
        // Zone and phone are sent empty; success here rests on the earlier preverification, and
        // the result names mobsecverify as provider.
        JsonObject ret = verify(7, "PhoneNumber", "", "");
        assertTrue(ret.get("success").getAsBoolean());
        assertEquals("PhoneNumber", ret.getAsJsonObject("data").get("usedType").getAsString());
        assertEquals("mobsecverify", ret.getAsJsonObject("data").get("provider").getAsString());
    }
}
