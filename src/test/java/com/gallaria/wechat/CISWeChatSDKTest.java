package com.gallaria.wechat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.gallaria.cisframework.AppHarness;
import com.gallaria.jiangnan.taptap.wxapi.WXEntryActivity;
import com.gallaria.jiangnan.taptap.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CISWeChatSDKTest extends AppHarness {
    private static final String PROTOCOL = "com.gallaria.wechat";

    private JsonObject ret(String name, String properties) {
        return call(PROTOCOL, name, 1, properties).getAsJsonObject("Properties");
    }

    private int count(String name) {
        int n = 0;
        for (JsonObject msg : sent) {
            n += msg.get("Name").getAsString().equals(name) ? 1 : 0;
        }
        return n;
    }

    /** WeChat answers: the SDK's own channel builds the intent that WeChat sends to the entry activity. */
    private void answer(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=wx0000000000000000";
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        Robolectric.buildActivity(entry, intent).setup();
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void sdkInitIdsAndTypesWithoutWeChatInstalled() {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        JsonObject init = lastSent("SDKInitResult");
        assertEquals("WeChatSocialSDKInfo", init.get("sdkId").getAsString());
        assertEquals(true, init.get("success").getAsBoolean());
        assertEquals(6, count("UnitTestActionStatus"));
        assertEquals("WeChatSocialSDKInfo", ret("GetSDKId", "{\"category\":0}").get("id").getAsString());
        assertNull(call(PROTOCOL, "GetSDKId", 1, "{\"category\":1}"));
        assertEquals("[\"Text\",\"Image\"]", ret("GetSupportedShareTypes", "{\"socialType\":\"WeChat\"}")
                .getAsJsonObject("result").get("data").toString());
        assertEquals("[\"WeChat\",\"WeChatMoments\"]", ret("GetSupportedSocialTypes", "{}")
                .getAsJsonObject("result").get("data").toString());
        assertFalse(ret("IsWXAppInstalled", "{}").get("isInstalled").getAsBoolean());
        assertFalse(ret("JumpToWeChat", "{}").get("success").getAsBoolean());
    }

    @Test
    public void shareAuthAndPayFailWithoutWeChat() throws Exception {
        send(PROTOCOL, "SDKInit", 1, "{\"data\":{}}");
        send(PROTOCOL, "ShareContent", 7, "{\"socialType\":\"WeChat\",\"shareType\":\"Text\",\"content\":{\"text\":\"hi\"}}");
        JsonObject shared = sent.get(sent.size() - 1);
        assertEquals(7, shared.get("MessageId").getAsLong());
        assertEquals(104, shared.getAsJsonObject("Properties").getAsJsonObject("result").getAsJsonObject("error").get("code").getAsInt());
        JsonObject action = lastSent("UnitTestActionStatus");
        assertEquals("ShareContent_ShareImage_AppNotInstalled", action.get("action").getAsString());
        assertEquals(2, action.get("status").getAsInt());

        send(PROTOCOL, "SendAuthRequest", 8, "{}");
        assertEquals(1, count("OnAuthFail"));
        // Answered at once: no second answer when the game comes back.
        launcher.pause().resume();
        Thread.sleep(1300);
        assertEquals(1, count("OnAuthFail"));

        send(PROTOCOL, "BuyItem", 9, "{\"partnerId\":\"p\",\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}");
        assertEquals(1, count("BuyItemFailed"));
        assertEquals(0, count("BuyItemSuccess"));
    }

    @Test
    public void aShareStillPendingIsAnsweredWhenTheGameResumes() throws Exception {
        // A device with WeChat: its package signed with the certificate that the SDK looks for.
        java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) cert.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

        send(PROTOCOL, "ShareContent", 7, "{\"socialType\":\"WeChatMoments\",\"shareType\":\"Text\",\"content\":{\"text\":\"hi\"}}");
        assertEquals("com.tencent.mm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(0, count("ShareContentResult"));
        launcher.pause().resume();
        JsonObject shared = sent.get(sent.size() - 1);
        assertEquals(7, shared.get("MessageId").getAsLong());
        assertEquals(true, shared.getAsJsonObject("Properties").getAsJsonObject("result").get("success").getAsBoolean());
        launcher.pause().resume();
        assertEquals(1, count("ShareContentResult"));
    }

    @Test
    public void authAnswersReachTheEntryActivity() {
        answer(WXEntryActivity.class, auth(BaseResp.ErrCode.ERR_OK, "code-1"));
        assertEquals("code-1", lastSent("OnAuthSuccess").get("info").getAsString());

        answer(WXEntryActivity.class, auth(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals(true, lastSent("OnAuthFail").get("isCancelled").getAsBoolean());
        answer(WXEntryActivity.class, auth(BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        assertEquals(false, lastSent("OnAuthFail").get("isCancelled").getAsBoolean());
        SendAuth.Resp other = auth(BaseResp.ErrCode.ERR_COMM, null);
        other.errStr = "broken";
        answer(WXEntryActivity.class, other);
        assertEquals("[-1] broken", lastSent("OnAuthFail").get("erroStr").getAsString());
        assertEquals(3, count("OnAuthFail"));
    }

    @Test
    public void shareAnswersAreTaggedWithTheTransaction() {
        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        ok.transaction = "21";
        answer(WXEntryActivity.class, ok);
        SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
        cancel.transaction = "22";
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(WXEntryActivity.class, cancel);
        SendMessageToWX.Resp failed = new SendMessageToWX.Resp();
        failed.transaction = "23";
        failed.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        answer(WXEntryActivity.class, failed);

        long[] ids = new long[3];
        int[] codes = new int[3];
        int i = 0;
        for (JsonObject msg : sent) {
            if (msg.get("Name").getAsString().equals("ShareContentResult")) {
                ids[i] = msg.get("MessageId").getAsLong();
                JsonObject error = msg.getAsJsonObject("Properties").getAsJsonObject("result").getAsJsonObject("error");
                codes[i++] = error == null ? 0 : error.get("code").getAsInt();
            }
        }
        assertEquals(3, i);
        assertEquals("[21, 22, 23]", java.util.Arrays.toString(ids));
        assertEquals("[0, 102, 101]", java.util.Arrays.toString(codes));
    }

    @Test
    public void payAnswersReachThePayEntryActivity() {
        PayResp paid = new PayResp();
        answer(WXPayEntryActivity.class, paid);
        PayResp failed = new PayResp();
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        answer(WXPayEntryActivity.class, failed);
        PayResp canceled = new PayResp();
        canceled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answer(WXPayEntryActivity.class, canceled);

        assertEquals(1, count("BuyItemSuccess"));
        assertEquals(1, count("BuyItemFailed"));
        assertEquals(1, count("BuyItemCancel"));
    }
}
