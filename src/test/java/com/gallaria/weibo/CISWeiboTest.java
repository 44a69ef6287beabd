package com.gallaria.weibo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.qq.CISQQTest;
import com.google.gson.JsonObject;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISWeiboTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.weibo";

    private JsonObject share(String socialType, String shareType, String path, long id) {
        int before = sent.size();
        send(PROTOCOL, "ShareContent", id, "{\"socialType\":\"" + socialType + "\",\"shareType\":\"" + shareType
                + "\",\"content\":{\"imagePath\":\"" + path + "\",\"text\":\"hi\",\"extra\":{\"maxPhotoSize\":300}}}");
        return sent.size() == before ? null : lastResult(id);
    }

    private JsonObject lastResult(long id) {
        JsonObject msg = sent.get(sent.size() - 1);
        assertEquals("ShareContentResult", msg.get("Name").getAsString());
        assertEquals(id, msg.get("MessageId").getAsLong());
        return msg.getAsJsonObject("Properties").getAsJsonObject("result");
    }

    private void answer(int result) {
        ShadowActivity.IntentForResult request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        assertEquals(WBAPIFactory.WEIBO_PACKAGE, request.intent.getPackage());
        shadowOf(launcher.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(WBAPIFactory.EXTRA_RESULT, result));
    }

    private void installWeibo() {
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = WBAPIFactory.WEIBO_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
    }

    @Test
    public void sdkInitIdAndTypes() {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        assertTrue(lastSent("SDKInitResult").get("success").getAsBoolean());
        assertEquals("WeiboSocialSDKInfo", call(PROTOCOL, "GetSDKId", 2, "{\"category\":0}").getAsJsonObject("Properties").get("id").getAsString());
        assertEquals("[\"Image\"]", call(PROTOCOL, "GetSupportedShareTypes", 3, "{\"socialType\":\"SinaWeibo\"}")
                .getAsJsonObject("Properties").getAsJsonObject("result").get("data").toString());
        assertEquals("[\"SinaWeibo\"]", call(PROTOCOL, "GetSupportedSocialTypes", 4, "{}")
                .getAsJsonObject("Properties").getAsJsonObject("result").get("data").toString());
    }

    @Test
    public void imageSharesAnswerFromWeibosResult() throws Exception {
        installWeibo();
        File big = CISQQTest.noiseImage(700);
        send(PROTOCOL, "ShareContent", 2, "{\"socialType\":\"SinaWeibo\",\"shareType\":\"Image\",\"content\":{\"imagePath\":\"" + big.getPath() + "\"}}");
        File compressed = new File(launcher.get().getExternalCacheDir(), "compress_output.jpg");
        assertTrue(big.length() > 400 * 1024 && compressed.length() > 0 && compressed.length() <= 400 * 1024);
        answer(WBAPIFactory.RESULT_OK);
        assertTrue(lastResult(2).get("success").getAsBoolean());

        String small = CISQQTest.noiseImage(64).getPath();
        share("SinaWeibo", "Image", small, 3);
        answer(WBAPIFactory.RESULT_CANCEL);
        assertEquals(102, lastResult(3).getAsJsonObject("error").get("code").getAsInt());
        share("SinaWeibo", "Image", small, 4);
        answer(WBAPIFactory.RESULT_FAIL);
        assertEquals(101, lastResult(4).getAsJsonObject("error").get("code").getAsInt());

        // Back in the game by another way while the share is pending: a cancel, and Weibo's late answer is dropped.
        share("SinaWeibo", "Image", small, 5);
        launcher.newIntent(new Intent());
        JsonObject error = lastResult(5).getAsJsonObject("error");
        assertEquals(102, error.get("code").getAsInt());
        assertEquals(1, error.get("subCode").getAsInt());
        answer(WBAPIFactory.RESULT_OK);
        lastResult(5);
    }

    @Test
    public void sharesWeiboCannotTakeAreAnsweredAtOnce() {
        assertEquals(104, share("SinaWeibo", "Image", "", 2).getAsJsonObject("error").get("code").getAsInt());
        installWeibo();
        assertEquals(103, share("SinaWeibo", "Text", "", 3).getAsJsonObject("error").get("code").getAsInt());
        JsonObject error = share("QQ", "Image", "", 4).getAsJsonObject("error");
        assertEquals(103, error.get("code").getAsInt());
        assertEquals(1, error.get("subCode").getAsInt());
    }
}
