/*
 * Connects the framework's social, login, payment and WeChat-launch requests to the WeChat open
 * SDK. onCreate registers the object with the dispatcher and SocialProtocol and creates the shared
 * IWXAPI from the configured AppID. Share and login requests store the framework message id
 * (socialMsgID, authMsgID), hand the request to WeChat, and answer later. On failure the stored id
 * is set as the next send id before the result goes out. onActivityResumed settles any pending
 * share with an Unknown success when the app comes back to the foreground, and fails a login still
 * pending one second later.
 */
package com.gallaria.wechat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SocialProtocol;
import com.gallaria.cisframework.utility.CISImageCompress;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CISWeChatSDK extends CISWeChatSDKProtocol implements ICIScustomSDK, SocialProtocol.ISocialProtocol {

    public final static String TAG = CISWeChatSDK.class.getName();

    public static final String PROTOCOL = "com.gallaria.wechat";

    /**
     * Set at the end of onCreate; the login and payment failure paths send their callbacks through
     * it.
     */
    public static CISWeChatSDK instance;

    /**
     * Created once in regToWx; until then isWXAppInstalled reports false.
     */
    private static IWXAPI wxApi;

    /**
     * The AppID read from configuration, reused as the appId of payment requests.
     */
    public static String appId;

    /**
     * Holds the message id of the login request WeChat is handling; null when no login is pending.
     */
    public static Long authMsgID;

    /**
     * Holds the message id of the share in progress; null once a result has been sent for it.
     */
    public static Long socialMsgID;

    /**
     * Last activity reported created; used to launch WeChat and to find the external cache
     * directory for compressed images.
     */
    private Activity mActivity;

    @Override
    public void onCreate(Application application) {
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);

        // Regist to Social Protocol
        SocialProtocol.RegisterProtocol(PROTOCOL, this);

        regToWx(application);
        instance = this;
    }

    private boolean isWXAppInstalled() {
        if (wxApi == null) {
            return false;
        } else {
            return wxApi.isWXAppInstalled();
        }
    }

    /**
     * Starts WeChat's launcher activity by explicit component in a new task. Any exception, such
     * as WeChat missing, makes the result false.
     */
    private boolean jumpToWeChatApp() {

        boolean ret = false;

        try {
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            mActivity.startActivity(intent);
            ret = true;
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    private void regToWx(Application application) {
        // The AppID is read from configuration under this class's name.
        appId = CISApplication.GetConfigData(CISWeChatSDK.class.getName(), "AppID");
        wxApi = WXAPIFactory.createWXAPI(application, appId, true);

        wxApi.registerApp(appId);

        CISApplication.LogD(TAG, "java: Reg to WeChat, appId = " + appId);
    }

    // A share that fails before WeChat opens: Restore MsgCtx and Send Response.
    private void SendShareFailed(String reason) {
        // The saved share id has to be restored before sending, so that the result goes out under
        // the id of the share request. Clearing socialMsgID keeps onActivityResumed from sending a
        // second result.
        CISApiDispatcher.SetNextSendMsgId(socialMsgID);
        socialMsgID = null;
        SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), reason, 2));
    }

    private void SendImageToWeChat(String reqId, SocialProtocol.CISShareContent shareContent, boolean isWeChatSession) {
        CISApplication.LogD(TAG, "java: send share image request");
        // Compress image
        File photoFile = new File(shareContent.imagePath);
        // Sizes are in KB: a 600 KB file on a device above Android Q exceeds the 400 KB limit and
        // is compressed, while below that the limit is 25600 KB.
        int originalFileSizeKB = Math.round(photoFile.length() / 1024L);
        int maxSize = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? 400 : 25 * 1024;
        if (shareContent.extra != null && shareContent.extra.containsKey("maxPhotoSize"))
            maxSize = (int) (double) shareContent.extra.get("maxPhotoSize");
        if (originalFileSizeKB > maxSize) {
            // Compression always writes to the same file in the external cache, replacing any
            // earlier output.
            String outputPath = mActivity.getExternalCacheDir().getAbsolutePath() + "/compress_output.jpg";
            boolean isCompressSuccess = CISImageCompress.compressImage(shareContent.imagePath, outputPath, maxSize, mActivity);
            if (!isCompressSuccess) {
                SendShareFailed("Compress Failed.");
                return;
            }
            shareContent.imagePath = outputPath;
        } else {
            CISApplication.LogD(TAG, "No Compression needed.");
        }
        // Proceed to Send Image
        Bitmap imageBitmap = BitmapFactory.decodeFile(shareContent.imagePath);
        if (imageBitmap == null) {
            // Image missing or not decodable.
            SendShareFailed("Decode Failed.");
            return;
        }
        WXImageObject wxImageObject;
        // Above Android Q the image travels as bitmap data; otherwise WeChat is given the file
        // path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            wxImageObject = new WXImageObject(imageBitmap);
        } else {
            wxImageObject = new WXImageObject();
            wxImageObject.setImagePath(shareContent.imagePath);
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxImageObject;
        msg.mediaObject.checkArgs();

        int w = imageBitmap.getWidth();
        int h = imageBitmap.getHeight();
        int scaledWidth = 0;
        int scaledHeight = 0;
        int cutWidth = 128;
        int cutHeight = 128;
        // Scales the longest side to 128 and keeps the aspect ratio. Example: 1920x1080 gives
        // width 128 and height 1080*128/1920 = 72.
        if (w > h) {
            scaledWidth = cutWidth;
            scaledHeight = Math.round(h * cutHeight / w);
        } else if (w < h) {
            scaledWidth = Math.round(w * cutWidth / h);
            scaledHeight = cutHeight;
        } else if (w == h) {
            scaledWidth = cutWidth;
            scaledHeight = cutHeight;
        }
        Bitmap thumbBitmap = Bitmap.createScaledBitmap(imageBitmap, scaledWidth, scaledHeight, true);
        int thumbSizeKB = thumbBitmap.getAllocationByteCount() / 1024;
        // An oversized thumbnail is only logged; the share still goes ahead.
        if (thumbBitmap.getAllocationByteCount() > 32 * 1024) {
            CISApplication.LogE(TAG, "thumb is large then 32kb, current is " + thumbSizeKB + "kb.");
        }
        msg.setThumbImage(thumbBitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The framework message id doubles as the WeChat transaction string.
        req.transaction = reqId;
        req.message = msg;
        // Session sends to a chat and Timeline posts to Moments.
        req.scene = isWeChatSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        if (!wxApi.sendReq(req)) {
            // Refused before WeChat opens (e.g. empty text).
            SendShareFailed("Send Failed.");
        }
    }

    private void SendMessageToWeChat(String reqId, SocialProtocol.CISShareContent shareContent, boolean isWeChatSession) {
        CISApplication.LogD(TAG, "java: send share text request");
        WXTextObject wxTextObject = new WXTextObject();
        wxTextObject.text = shareContent.text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxTextObject;
        // The text fills both the text object and the message description.
        msg.description = shareContent.text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = reqId;
        req.message = msg;
        req.scene = isWeChatSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        if (!wxApi.sendReq(req)) {
            // Refused before WeChat opens (e.g. empty text).
            SendShareFailed("Send Failed.");
        }
    }

    @Override
    void Receive_SendAuthRequest() {
        CISApplication.LogD(TAG, "java: Send login auth request");
        // Saved before sending so a later reply or the resume timer can answer under this
        // request's id. It is cleared again if WeChat refuses the request at once.
        authMsgID = CISApiDispatcher.MsgCtx().MessageId;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        if (!wxApi.sendReq(req)) {
            authMsgID = null;
            instance.Send_OnAuthFail(false, false, "AuthRequest Failed");
        }
    }

    @Override
    void Receive_BuyItem(String partnerId, String prepayId, String nonceStr, String timeStamp, String sign) {
        CISApplication.LogD(TAG, "java: sendPayRequest -> " + partnerId + ", " + prepayId + ", " + nonceStr + ", " + timeStamp + ", " + sign);
        PayReq req = new PayReq();
        req.appId = CISWeChatSDK.appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        // The packageValue is a fixed string; the other fields come from the caller.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        // Only an immediate refusal is reported here; nothing else about the payment outcome is
        // sent from this method.
        if (!wxApi.sendReq(req))
            instance.Send_BuyItemFailed("BuyItem Failed");
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_IsWXAppInstalled() {
        return Ret_IsWXAppInstalledRet(isWXAppInstalled());
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_JumpToWeChat() {
        boolean result = false;
        // WeChat is launched only when it is installed, and success needs both checks to pass.
        boolean sdkPrepared = isWXAppInstalled();
        if (sdkPrepared)
            result = jumpToWeChatApp();
        return Ret_JumpToWeChatRet(sdkPrepared && result);
    }

    @Override
    public void Receive_SDKInit(HashMap data) {
        // After reporting init success, the unit-test hooks are set up and the five named test
        // actions are woken. Receive_ShareContent triggers one of them when WeChat is missing.
        SocialProtocol.Send_SDKInitResult(SocialProtocol.SocialSDKEnum.WeChatSocialSDKInfo.toString(), true, null);
        SocialProtocol.InitUnitTest(PROTOCOL); // UnitTest
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContent_ShareImage_AppInstalled");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContent_ShareImage_AppNotInstalled");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Succeeded");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Failed");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Canceled");
    }

    @Override
    public void Receive_ShareContent(SocialProtocol.CISSocialType cisSocialType, SocialProtocol.CISShareType cisShareType, SocialProtocol.CISShareContent cisShareContent) {
        // Saved first so every exit path can send its result under this request's id.
        socialMsgID = CISApiDispatcher.MsgCtx().MessageId;
        if (!isWXAppInstalled()) {
            SocialProtocol.CISSocialRetCode appNotInstalled = SocialProtocol.CISSocialRetCode.AppNotInstalled;
            // The AppNotInstalled code is used both as the error code and the third error
            // argument, and the enum itself is attached as data.
            APIResult result = APIResult.Error(appNotInstalled.getValue(), appNotInstalled.name(), appNotInstalled.getValue());
            result.data = appNotInstalled;
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_AppNotInstalled", result.error);
            // Error. Restore MsgCtx and Send Response.
            CISApiDispatcher.SetNextSendMsgId(socialMsgID);
            socialMsgID = null;
            SocialProtocol.Send_ShareContentResult(result);
            return;
        }
        boolean isWeChatSession = false;
        // Social types other than WeChat and WeChatMoments keep isWeChatSession false and post to
        // Moments.
        switch (cisSocialType) {
            case WeChat:
                isWeChatSession = true;
                break;
            case WeChatMoments:
                isWeChatSession = false;
                break;
        }
        // Share types other than Image and Text send nothing here, leaving socialMsgID set until
        // onActivityResumed answers it.
        switch (cisShareType) {
            case Image:
                SendImageToWeChat(socialMsgID.toString(), cisShareContent, isWeChatSession);
                break;
            case Text:
                SendMessageToWeChat(socialMsgID.toString(), cisShareContent, isWeChatSession);
                break;
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory) {
        switch (protocolCategory) {
            case Social: {
                return SocialProtocol.Ret_GetSDKIdRet(SocialProtocol.SocialSDKEnum.WeChatSocialSDKInfo.toString());
            }
            default: {
                // Only the Social category has an id; every other category returns null.
                return null;
            }
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedShareTypes(SocialProtocol.CISSocialType cisSocialType) {
        // Text and Image are offered for every social type, since the argument is not consulted.
        return SocialProtocol.Ret_GetSupportedShareTypesRet(APIResult.Success(new SocialProtocol.CISShareType[] { SocialProtocol.CISShareType.Text, SocialProtocol.CISShareType.Image }));
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedSocialTypes() {
        return SocialProtocol.Ret_GetSupportedSocialTypesRet(APIResult.Success(new SocialProtocol.CISSocialType[] { SocialProtocol.CISSocialType.WeChat, SocialProtocol.CISSocialType.WeChatMoments }));
    }

    @Override
    public void onActivityCreated(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A share still pending when the app resumes is answered as a success with code Unknown,
        // and the id is cleared so it is answered once.
        if (socialMsgID != null) {
            // Restore MsgCtx and Send Response.
            CISApiDispatcher.SetNextSendMsgId(socialMsgID);
            socialMsgID = null;
            SocialProtocol.Send_ShareContentResult(APIResult.Success(SocialProtocol.CISSocialRetCode.Unknown));
        }

        if (authMsgID != null) {
            // The pending id is copied so the timer can tell whether the same login is still
            // waiting a second later.
            long delayedID = authMsgID;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling the Timer ends its background thread after this single run; the
                    // failure callback is sent from that thread, not the UI thread.
                    timer.cancel();
                    // 一秒後,若 authMsgID 仍與原本的相同,則將其重置,並 OnAuthFail
                    if (authMsgID != null) {
                        if (authMsgID == delayedID) {
                            CISApiDispatcher.SetNextSendMsgId(delayedID);
                            instance.Send_OnAuthFail(false, true, "CIS Remedy Callback");
                            authMsgID = null;
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }
}
