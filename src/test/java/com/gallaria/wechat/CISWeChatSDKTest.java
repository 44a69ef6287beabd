/*
 * Exercises the WeChat social bridge through SocialHarness, whose helpers post messages and read
 * back the replies. answer builds a real SDK response bundle, sends it through the SDK's own
 * channel, and creates the entry activity from the intent that results, so the app's own response
 * handling runs. The tests cover failures when WeChat is not installed, and pending shares
 * answered on resume once it is. They also check how auth, share and pay answers map to engine
 * messages.
 */
package com.gallaria.wechat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;

import com.gallaria.cisframework.SocialHarness;
import com.gallaria.jiangnan.taptap.wxapi.WXEntryActivity;
import com.gallaria.jiangnan.taptap.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.lang.reflect.Field;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CISWeChatSDKTest extends SocialHarness {
    public CISWeChatSDKTest() {
        super("com.gallaria.wechat");
    }

    // WeChat's answer, built by the SDK's own channel.
    private static void answer(Class<? extends Activity> entry, BaseResp resp, int errCode, String transaction) {
        // errStr is fixed so that failure texts can be checked. transaction carries the share's
        // message id as text, which is how an answer finds its request: "8" answers share 8.
        resp.errCode = errCode;
        resp.errStr = "broken";
        resp.transaction = transaction;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.content = "weixin://sendresp";
        MMessageActV2.send(app(), args);
        // The SDK's send only starts an activity, so the test takes that intent, adds the token
        // extra, and builds the entry activity itself.
        Intent intent = shadowOf(app()).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(entry, intent).setup();
    }

    @Test
    public void withoutWeChatRequestsFailAtOnce() throws Exception {
        send("SDKInit", 1, "{}");
        // Without WeChat, SDKInit still answers once and sends six action statuses.
        assertEquals("1 6", count("SDKInitResult") + " " + count("UnitTestActionStatus"));
        assertEquals("WeChatSocialSDKInfo", ret("GetSDKId", "{'category':0}").get("id").getAsString());
        assertEquals("['Text','Image']", data("GetSupportedShareTypes", "{'socialType':'WeChat'}"));
        assertEquals("['WeChat','WeChatMoments']", data("GetSupportedSocialTypes", "{}"));
        assertEquals("false false", ret("IsWXAppInstalled", "{}").get("isInstalled") + " " + ret("JumpToWeChat", "{}").get("success"));

        share("WeChat", "Text", "", 7);
        assertEquals("104 104 AppNotInstalled", error(7));
        assertTrue(lastSent("UnitTestActionStatus").toString().contains("ShareImage_AppNotInstalled\",\"parent\":\"Social\",\"status\":2"));
        send("BuyItem", 9, "{'prepayId':'wx1'}");
        assertEquals(1, count("BuyItemFailed"));
        send("SendAuthRequest", 8, "{}");
        // No second answer on resume.
        launcher.pause().resume();
        Thread.sleep(1300);
        assertEquals(1, count("OnAuthFail"));
    }

    @Test
    public void pendingShareIsAnsweredOnResume() throws Exception {
        // WeChat installed: signed as the SDK checks.
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        install("com.tencent.mm", new Signature((String) cert.get(null)));
        share("WeChatMoments", "Text", "", 7);
        assertEquals("com.tencent.mm", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
        // Coming back from WeChat with no answer counts share 7 as shared; a second resume must
        // not answer again.
        launcher.pause().resume();
        assertTrue(shared(7));
        launcher.pause().resume();
        assertEquals(1, count("ShareContentResult"));
        // Answered by WeChat: no second answer when an activity resumes.
        share("WeChat", "Text", "", 8);
        // A cancel from WeChat answers share 8 at once, and the later resume adds nothing.
        answer(WXEntryActivity.class, new SendMessageToWX.Resp(), ERR_USER_CANCEL, "8");
        launcher.pause().resume();
        assertEquals("102 102 ERR_USER_CANCEL", error(8));
        // An image that cannot be read fails at once, and nothing more on resume.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        share("WeChat", "Image", "/missing/shot.png", 9);
        assertEquals("101 2 Decode Failed.", error(9));
        launcher.pause().resume();
        // The three ShareContentResult replies so far belong to shares 7, 8 and 9.
        assertEquals(3, count("ShareContentResult"));
        // A share WeChat's SDK refuses (no text) fails at once, not as shared on resume.
        send("ShareContent", 10, "{'socialType':'WeChat','shareType':'Text','content':{'text':''}}");
        assertEquals("101 2 Send Failed.", error(10));
    }

    @Test
    public void answersReachTheEntryActivities() {
        Class<WXEntryActivity> entry = WXEntryActivity.class;
        SendAuth.Resp ok = new SendAuth.Resp();
        ok.code = "c1";
        answer(entry, ok, ERR_OK, null);
        assertEquals("c1", lastSent("OnAuthSuccess").get("info").getAsString());
        // ERR_USER_CANCEL sets isCancelled and ERR_AUTH_DENIED does not. Other codes put the code
        // and errStr into erroStr, as in [-1] broken.
        answer(entry, new SendAuth.Resp(), ERR_USER_CANCEL, null);
        assertTrue(lastSent("OnAuthFail").get("isCancelled").getAsBoolean());
        answer(entry, new SendAuth.Resp(), ERR_AUTH_DENIED, null);
        assertFalse(lastSent("OnAuthFail").get("isCancelled").getAsBoolean());
        answer(entry, new SendAuth.Resp(), ERR_COMM, null);
        assertEquals("[-1] broken", lastSent("OnAuthFail").get("erroStr").getAsString());
        // The success went to OnAuthSuccess, so only the three failures are counted here.
        assertEquals(3, count("OnAuthFail"));

        answer(entry, new SendMessageToWX.Resp(), ERR_OK, "21");
        assertTrue(shared(21));
        answer(entry, new SendMessageToWX.Resp(), ERR_SENT_FAILED, "23");
        // A failed send answers 101 with the SDK's code, -3 here, and its errStr.
        assertEquals("101 -3 broken", error(23));

        // Pay answers go to the pay entry activity: OK, COMM and USER_CANCEL become one success,
        // one failure and one cancel.
        for (int errCode : new int[] {ERR_OK, ERR_COMM, ERR_USER_CANCEL}) {
            answer(WXPayEntryActivity.class, new PayResp(), errCode, null);
        }
        assertEquals("1 1 1", count("BuyItemSuccess") + " " + count("BuyItemFailed") + " " + count("BuyItemCancel"));
    }
}
