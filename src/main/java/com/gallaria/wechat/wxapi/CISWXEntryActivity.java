/*
 * Receives the Intent WeChat sends back after a login or share request and turns each response
 * into messages for the rest of the app. On create, and again for each new Intent, it hands the
 * Intent to an IWXAPI client built with the app id from CISWeChatSDK, and the SDK calls back onReq
 * or onResp on this activity. Login results go out through the shared CISWeChatSDK instance as
 * auth messages; share results go through SocialProtocol under the original transaction id. The
 * activity finishes itself after each callback, so it never stays on screen.
 */
package com.gallaria.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.protocol.SocialProtocol;
import com.gallaria.wechat.CISWeChatSDK;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class CISWXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "CISWeChatSDKEntryAct";
    private IWXAPI api;
    /**
     * Same value as CISWeChatSDKProtocol.PROTOCOL; share actions and the two helper messages below
     * are sent under it.
     */
    public static final String PROTOCOL = "com.gallaria.wechat";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CISApplication.LogD(TAG, "java: WXEntry Activity onCreate");

        Intent intent = getIntent();
        // The client is created with the shared appId, so that id must already be set when WeChat
        // returns here; the false argument turns off signature checking.
        api = WXAPIFactory.createWXAPI(this, CISWeChatSDK.appId, false);
        api.handleIntent(intent, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CISApplication.LogD(TAG, "java: onNewIntent");
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback before the existing client
        // decodes it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        CISApplication.LogD(TAG, "java: onReq, getType = " + baseReq.getType());
        // Requests coming from WeChat are only logged, and the activity closes at once.
        finish();
    }

    /**
     * 发送到微信请求的响应结果
     */
    @Override
    public void onResp(BaseResp baseResp) {
        CISApplication.LogD(TAG, "java: onResp baseResp.getType = " + baseResp.getType() + ", result code = " + baseResp.errCode);

        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // 登录请求结果
            String code = ((SendAuth.Resp) baseResp).code;
            CISApplication.LogD(TAG, "java: onResp errCode = " + baseResp.errCode + ", errStr = " + baseResp.errStr);

            switch (baseResp.errCode){
                case BaseResp.ErrCode.ERR_OK:
                    // 授权成功
                    CISApplication.LogD(TAG, "java: auth resp success");
                    CISWeChatSDK.instance.Send_OnAuthSuccess(code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // 用户取消授权
                    CISApplication.LogD(TAG, "java: auth resp cancel");
                    // On cancel and denial the code field is passed as the error text, while
                    // unsupported and other failures send "[errCode] errStr", so an errCode of 7
                    // with errStr "bad" becomes "[7] bad".
                    CISWeChatSDK.instance.Send_OnAuthFail(false, true, code);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    // 用户拒绝授权
                    CISApplication.LogD(TAG, "java: auth resp denied");
                    CISWeChatSDK.instance.Send_OnAuthFail(false, false, code);
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    // 不支持
                    CISApplication.LogD(TAG, "java: auth resp unsupport");
                    CISWeChatSDK.instance.Send_OnAuthFail(false, false, "[" + baseResp.errCode + "] " + baseResp.errStr);
                    break;
                default:
                    CISApplication.LogD(TAG, "java: auth resp failed other, ["+baseResp.errCode+"] "+baseResp.errStr);
                    CISWeChatSDK.instance.Send_OnAuthFail(false, false, "[" + baseResp.errCode + "] " + baseResp.errStr);
                    break;
            }

            // Cleared once any auth result has been reported, whatever its code.
            CISWeChatSDK.authMsgID = null;

        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // 分享请求结果
            switch (baseResp.errCode){
                case BaseResp.ErrCode.ERR_OK:
                    // 分享成功
                    CISApplication.LogD(TAG, "java: share msg success");
                    SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Succeeded");
                    // The transaction string sent with the share is parsed back to a long and set
                    // as the next outgoing message id, so the result sent next carries it; a
                    // non-numeric transaction makes parseLong throw before any result is sent.
                    CISApiDispatcher.SetNextSendMsgId(Long.parseLong(baseResp.transaction));
                    SocialProtocol.Send_ShareContentResult(APIResult.Success(SocialProtocol.CISSocialRetCode.Unknown));
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // 用户取消分享
                    CISApplication.LogD(TAG, "java: share msg cancel");
                    // The action gets the Cancel code with a zero detail, while the result error
                    // repeats the Cancel value in its third field instead of WeChat's code.
                    SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Canceled", APIError.create(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "User canceled", 0L));
                    CISApiDispatcher.SetNextSendMsgId(Long.parseLong(baseResp.transaction));
                    SocialProtocol.Send_ShareContentResult(APIResult.Error(APIError.create(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "ERR_USER_CANCEL", SocialProtocol.CISSocialRetCode.Cancel.getValue())));
                    break;
                // ERR_SENT_FAILED and every code not listed share this path, passing WeChat's own
                // errCode and errStr to both the action and the result.
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                default:
                    CISApplication.LogE(TAG, "java: onResp errCode = " + baseResp.errCode + ", errStr = " + baseResp.errStr);

                    SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed", APIError.create(SocialProtocol.CISSocialRetCode.Failed.getValue(), baseResp.errStr, baseResp.errCode));
                    CISApiDispatcher.SetNextSendMsgId(Long.parseLong(baseResp.transaction));
                    SocialProtocol.Send_ShareContentResult(APIResult.Error(APIError.create(SocialProtocol.CISSocialRetCode.Failed.getValue(), baseResp.errStr, baseResp.errCode)));
                    break;
            }

            // Cleared for every share outcome; other response types leave both ids untouched.
            CISWeChatSDK.socialMsgID = null;
        }
        // Runs for every response type, including ones neither branch handles.
        finish();
    }

    // 发送回调给Unity
    private void sendOnShareToUnity(String messageName, String transactionID) {
        // Sends a message named by the caller under PROTOCOL, with the transaction id stored under
        // "transaction".
        CISApplication.LogD(TAG, "java: sendOnShareToUnity(" + messageName + ", " + transactionID + ")");
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, messageName);
        message.putProperty("transaction", transactionID);
        CISApiDispatcher.SendMessage(message);
    }

    // 发送授权回调给Unity
    private void sendOnAuthToUnity(boolean isSuccess, String dataStr) {
        // Unlike Send_OnAuthFail, this always puts "info" even when dataStr is null, and it
        // carries no cancel flag.
        CISApplication.LogD(TAG, "java: sendOnAuthToUnity(" + isSuccess + ", " + dataStr + ")");
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, isSuccess ? "OnAuthSuccess" : "OnAuthFail");
        message.putProperty("info", dataStr);
        CISApiDispatcher.SendMessage(message);
    }

}
