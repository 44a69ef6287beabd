/*
 * Receives WeChat's payment callback Intent, decodes it with an IWXAPI client built from
 * CISWeChatSDK.appId, and reports the pay result through the shared CISWeChatSDK instance before
 * closing itself. onNewIntent reuses that client, so a second callback reaching a live instance is
 * handled the same way.
 */
package com.gallaria.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallaria.cisframework.CISApplication;
import com.gallaria.wechat.CISWeChatSDK;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class CISWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "CISWeChatSDKPayEntryAct";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CISApplication.LogD(TAG, "java: CISWXPayEntryActivity on onCreate");
        api = WXAPIFactory.createWXAPI(this, CISWeChatSDK.appId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    //微信发送的请求将回调到onReq方法
    @Override
    public void onReq(BaseReq req) {
    }

    //发送到微信请求的响应结果
    @Override
    public void onResp(BaseResp resp) {
        // Only payment responses are examined; errCode 0 reports success, -1 failure and -2
        // cancel, each with an empty info string. Any other code is only logged, so no purchase
        // message goes out for it.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            CISApplication.LogD(TAG, "java: onPayFinish, errCode = " + resp.errCode + ", errStr = " + resp.errStr);
            if (resp.errCode == 0) {
                CISWeChatSDK.instance.Send_BuyItemSuccess("");
            }
            else if ( resp.errCode == -1) {
                CISWeChatSDK.instance.Send_BuyItemFailed("");
            } else if ( resp.errCode == -2) {
                CISWeChatSDK.instance.Send_BuyItemCancel("");
            } else {
                CISApplication.LogD(TAG, "BuyItemFailed 其他问题");
            } // end of else
        }
        // Finishes for every response, paid or not.
        finish();
    }
}
