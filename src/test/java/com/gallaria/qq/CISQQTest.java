package com.gallaria.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.gallaria.cisframework.AppHarness;
import com.google.gson.JsonObject;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISQQTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.qq";

    /** A PNG of random pixels (hard to compress) in the cache folder. */
    public static File noiseImage(int side) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[side * side];
        Random random = new Random(side);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        bitmap.setPixels(pixels, 0, side, 0, 0, side, side);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noise" + side + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void installQQ() {
        PackageInfo qq = new PackageInfo();
        qq.packageName = Tencent.QQ_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
    }

    private ShadowActivity.IntentForResult request() {
        return shadowOf(launcher.get()).getNextStartedActivityForResult();
    }

    /** QQ answers the request: a response, an error code, or neither (a cancel in QQ). */
    private void answer(ShadowActivity.IntentForResult request, int resultCode, String response, int errorCode) {
        Intent data = new Intent().putExtra(Tencent.EXTRA_RESPONSE, response).putExtra(Tencent.EXTRA_ERROR_CODE, errorCode)
                .putExtra(Tencent.EXTRA_ERROR_MESSAGE, "qq error");
        shadowOf(launcher.get()).receiveResult(request.intent, resultCode, data);
    }

    private JsonObject result(String name, long id) {
        JsonObject msg = sent.get(sent.size() - 1);
        assertEquals(name, msg.get("Name").getAsString());
        assertEquals(id, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    private JsonObject share(String socialType, String shareType, String path, long id) {
        send(PROTOCOL, "ShareContent", id, "{\"socialType\":\"" + socialType + "\",\"shareType\":\"" + shareType
                + "\",\"content\":{\"imagePath\":\"" + path + "\",\"text\":\"hi\",\"site\":\"Jiangnan\"}}");
        return sent.get(sent.size() - 1);
    }

    @Test
    public void sdkInitOnceAndTypesFromWhatIsInstalled() {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        send(PROTOCOL, "SDKInit", 2, "{\"data\":{}}");
        assertEquals(9, sent.size());
        assertEquals("QQSocialSDKInfo", lastSent("SDKInitResult").get("sdkId").getAsString());
        assertEquals("QQSocialSDKInfo", call(PROTOCOL, "GetSDKId", 3, "{\"category\":0}").getAsJsonObject("Properties").get("id").getAsString());
        assertNull(call(PROTOCOL, "GetSDKId", 3, "{\"category\":1}"));
        assertEquals("[\"Image\"]", call(PROTOCOL, "GetSupportedShareTypes", 4, "{\"socialType\":\"QZone\"}")
                .getAsJsonObject("Properties").getAsJsonObject("result").get("data").toString());
        assertEquals("[]", call(PROTOCOL, "GetSupportedSocialTypes", 5, "{}").getAsJsonObject("Properties").getAsJsonObject("result").get("data").toString());
        installQQ();
        assertEquals("[\"QQ\",\"QZone\"]", call(PROTOCOL, "GetSupportedSocialTypes", 5, "{}").getAsJsonObject("Properties").getAsJsonObject("result").get("data").toString());
    }

    @Test
    public void loginAnswersFromQQAndLogoutEndsTheSession() {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        send(PROTOCOL, "LoginRequest", 2, "{\"data\":{}}");
        assertEquals("show h5. No callback", result("LoginRequestResult", 2).getAsJsonObject("error").get("msg").getAsString());

        installQQ();
        send(PROTOCOL, "LoginRequest", 3, "{\"data\":{}}");
        ShadowActivity.IntentForResult request = request();
        assertEquals(Tencent.REQUEST_LOGIN, request.requestCode);
        assertEquals(Tencent.QQ_PACKAGE, request.intent.getPackage());
        answer(request, Activity.RESULT_OK, "{\"ret\":0,\"openid\":\"OPEN1\",\"access_token\":\"TOKEN1\"}", 0);
        JsonObject user = result("LoginRequestResult", 3).getAsJsonObject("data");
        assertEquals("OPEN1", user.get("userid").getAsString());
        assertEquals("TOKEN1", user.get("token").getAsString());
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences(Tencent.SESSION, Context.MODE_PRIVATE);
        assertEquals("OPEN1", session.getString("openid", null));
        send(PROTOCOL, "Logout", 4, "{}");
        assertNull(session.getString("openid", null));

        send(PROTOCOL, "LoginRequest", 5, "{\"data\":{}}");
        answer(request(), Activity.RESULT_OK, null, 110);
        JsonObject error = result("LoginRequestResult", 5).getAsJsonObject("error");
        assertEquals("qq error", error.get("msg").getAsString());
        assertEquals(110, error.get("subCode").getAsInt());
        send(PROTOCOL, "LoginRequest", 6, "{\"data\":{}}");
        answer(request(), Activity.RESULT_OK, null, 0);
        assertEquals("user cancel", result("LoginRequestResult", 6).getAsJsonObject("error").get("msg").getAsString());
        send(PROTOCOL, "LoginRequest", 7, "{\"data\":{}}");
        answer(request(), Activity.RESULT_OK, "{\"ret\":100030}", 0);
        assertEquals("parse data error", result("LoginRequestResult", 7).getAsJsonObject("error").get("msg").getAsString());
        send(PROTOCOL, "ClearSession", 8, "{}");
    }

    @Test
    public void imageSharesToQQAndQZoneAnswerFromTheResult() throws Exception {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        installQQ();
        File big = noiseImage(1400);
        assertTrue(big.length() > 5 * 1024 * 1024);

        share("QQ", "Image", big.getPath(), 2);
        ShadowActivity.IntentForResult request = request();
        File sent = new File(request.intent.getStringExtra("imageLocalUrl"));
        assertEquals("compress_output.jpg", sent.getName());
        assertTrue(sent.length() > 0 && sent.length() <= 5 * 1024 * 1024);
        answer(request, Activity.RESULT_OK, "{\"ret\":0}", 0);
        assertTrue(result("ShareContentResult", 2).get("success").getAsBoolean());

        File small = noiseImage(64);
        share("QZone", "Image", small.getPath(), 3);
        request = request();
        assertEquals(small.getPath(), request.intent.getStringArrayListExtra("imageUrl").get(0));
        answer(request, Activity.RESULT_OK, null, -30);
        assertEquals(101, result("ShareContentResult", 3).getAsJsonObject("error").get("code").getAsInt());
        assertEquals(2, lastSent("UnitTestActionStatus").get("status").getAsInt());

        share("QQ", "Image", small.getPath(), 4);
        answer(request(), Activity.RESULT_OK, null, 0);
        assertEquals(102, result("ShareContentResult", 4).getAsJsonObject("error").get("code").getAsInt());

        // Back in the game from the icon: QQ's cancel counts as a share.
        share("QZone", "Image", small.getPath(), 5);
        answer(request(), Activity.RESULT_CANCELED, null, 0);
        assertTrue(result("ShareContentResult", 5).get("success").getAsBoolean());
    }

    @Test
    public void sharesThatCannotGoToQQAnswerNotSupported() {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        // A later activity (an SDK's or a web page) neither takes the game's place nor doubles the answers.
        Robolectric.buildActivity(Activity.class).setup();
        share("QQ", "Text", "", 2);
        assertEquals("ShareType not supported", result("ShareContentResult", 2).getAsJsonObject("error").get("msg").getAsString());
        share("SinaWeibo", "Image", "", 3);
        assertEquals(1, result("ShareContentResult", 3).getAsJsonObject("error").get("subCode").getAsInt());
        share("QQ", "Image", "", 4);
        assertEquals("share not supported", result("ShareContentResult", 4).getAsJsonObject("error").get("msg").getAsString());
        share("QZone", "Image", "", 5);
        JsonObject error = result("ShareContentResult", 5).getAsJsonObject("error");
        assertEquals(103, error.get("code").getAsInt());
        assertEquals(2, error.get("subCode").getAsInt());
        int answers = 0;
        for (JsonObject msg : sent) {
            answers += msg.get("Name").getAsString().equals("ShareContentResult") ? 1 : 0;
        }
        assertEquals(4, answers);
    }
}
