/*
 * Connects the Tencent QQ SDK to the framework's login and social protocols. onCreate keeps the
 * Application, the first onActivityCreated keeps the Activity and registers this object for both
 * protocols, and Receive_SDKInit then builds the Tencent instance from both, so that order must
 * hold before any login, logout or share call. Each login or share request saves the framework
 * message id in a static field and starts SDK UI with a fresh listener. That listener later sends
 * one result tagged with the saved id and clears it. onActivityResult passes SDK results to the
 * matching listener and marks a return with result code 0, so a later share cancel counts as
 * success.
 */
package com.gallaria.qq;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.LoginProtocol;
import com.gallaria.cisframework.protocol.SocialProtocol;
import com.gallaria.cisframework.utility.CISImageCompress;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One instance serves both protocols under the PROTOCOL key and tracks at most one pending login
 * and one pending share at a time.
 */
public class CISQQ implements ICIScustomSDK1, SocialProtocol.ISocialProtocol, LoginProtocol.ILoginProtocol
{
    private static final String TAG = "CISQQ";
    /**
     * Used as the registration key and as the owner name of every unit-test action triggered
     * below.
     */
    public static final String PROTOCOL = "com.gallaria.qq";

    /**
     * Created only in Receive_SDKInit; login, logout and share calls all dereference it, so they
     * need init to have run first.
     */
    private Tencent m_sdkInstance;
    /**
     * Replaced on each login request; onActivityResult feeds login results to whichever listener
     * is current.
     */
    public IUiListener m_loginListener;
    private IUiListener m_shareListener;
    private Activity m_activity;
    private Application m_app;

    /**
     * Stops a second init call from rebuilding the Tencent instance and sending the init result
     * again.
     */
    private Boolean m_inited = false;

    /**
     * Each id is set when its request arrives and set back to null once a reply is sent. The login
     * callbacks return early on null, so they never reply twice, and onActivityResult treats a
     * non-null share id as a share in progress.
     */
    static Long LoginRequestMsgID;
    static Long SocialRequestMsgID;
    boolean cancelIsSucceededFlag; //从图标返回时置位，随后的cancel按分享成功处理

    @Override
    public void onCreate(Application application) {
        // Kept so Receive_SDKInit can build the FileProvider authority from the package name.
        m_app = application;
    }
    @Override
    public void onActivityCreated(Activity activity) {
        // The game's activity, created first: later ones (SDK or web pages) neither replace it nor register again.
        if (this.m_activity != null)
            return;
        this.m_activity = activity;

        /* 注册协议 */
        CISApplication.Log(TAG, "register receiver");
        // Only after these two calls does the framework route social and login requests to this
        // object.
        SocialProtocol.RegisterProtocol(PROTOCOL, this);
        LoginProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void Receive_SDKInit(HashMap config) {
        if (m_inited)
            return;

        m_inited = true;

        CISApplication.Log(TAG, "start init");
        // The AppID is looked up in config under this class's fully qualified name.
        String appId = CISApplication.GetConfigData(this.getClass().getName(), "AppID");
        CISApplication.LogD(TAG, "appid: " + appId);

        // The authority passed here is the package name plus ".FileProvider". m_activity must
        // already be set, or this line throws.
        m_sdkInstance = Tencent.createInstance(appId, m_activity.getApplicationContext(), m_app.getPackageName() + ".FileProvider");
        // Init is reported as successful as soon as the instance exists.
        SocialProtocol.Send_SDKInitResult(SocialProtocol.SocialSDKEnum.QQSocialSDKInfo.toString(), true, null);

        //添加单测
        {
            // Each result action names its share action as the last argument, and each share
            // action names "Social". The share callbacks below trigger these same names.
            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QQ", PROTOCOL, "Social");
            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QQ_Result_Succeeded", PROTOCOL, "ShareContent_ShareImage_QQ");
            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QQ_Result_Failed", PROTOCOL, "ShareContent_ShareImage_QQ");
            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QQ_Result_Canceled", PROTOCOL, "ShareContent_ShareImage_QQ");

            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QZone", PROTOCOL, "Social");
            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QZone_Result_Succeeded", PROTOCOL, "ShareContent_ShareImage_QZone");
            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QZone_Result_Failed", PROTOCOL, "ShareContent_ShareImage_QZone");
            CISUnitTest.InitAndAwakeAction("ShareContent_ShareImage_QZone_Result_Canceled", PROTOCOL, "ShareContent_ShareImage_QZone");

        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory cate) {
        // Only the Social category yields an id. Login and every other category fall through to
        // null.
        switch(cate)
        {
            case Social:
                return SocialProtocol.Ret_GetSDKIdRet(SocialProtocol.SocialSDKEnum.QQSocialSDKInfo.toString());
        }

        return null;
    }

    @Override
    public void Receive_LoginRequest(HashMap data) {
        // The id is captured now because the reply goes out later from an SDK callback, after this
        // method has returned.
        final long curMsgId = CISApiDispatcher.MsgCtx().MessageId;
        LoginRequestMsgID = curMsgId;

        // Every outcome follows one pattern: restore the request id, clear the static field, then
        // send the result. Clearing before sending means any later callback finds null and sends
        // nothing.
        m_loginListener = new IUiListener() {
            @Override
            public void onComplete(Object obj) {
                CISApplication.LogD(TAG, "login complete");

                if (LoginRequestMsgID == null)
                    return;

                APIResult<LoginProtocol.CISLoginUserData> retVal;
                try {
                    // The callback object's string form is parsed as JSON. With ret 0, openid and
                    // access_token become userid and token. A nonzero ret, a missing key or bad
                    // JSON all end as error -1.
                    JSONObject jObj = new JSONObject(obj.toString());

                    int ret = jObj.getInt("ret");
                    if (ret == 0) {
                        String openId = jObj.getString("openid");
                        String accessToken = jObj.getString("access_token");
                        LoginProtocol.CISLoginUserData userData = new LoginProtocol.CISLoginUserData();
                        userData.userid = openId;
                        userData.token = accessToken;
                        retVal = APIResult.Success(userData);
                    } else {
                        retVal = APIResult.<LoginProtocol.CISLoginUserData>Error(-1L, "parse data error", 0);
                    }
                } catch (Exception ex) {
                    retVal = APIResult.<LoginProtocol.CISLoginUserData>Error(-1L, ex.getMessage(), 0);
                }

                // SetNextSendMsgId must come before the send, so the reply is matched to the
                // original request id.
                CISApiDispatcher.SetNextSendMsgId(LoginRequestMsgID);
                LoginRequestMsgID = null;
                LoginProtocol.Send_LoginRequestResult(retVal);
            }

            @Override
            public void onError(UiError uie) {
                CISApplication.LogD(TAG, "login error:" + uie);

                if (LoginRequestMsgID == null)
                    return;

                APIResult<LoginProtocol.CISLoginUserData> retVal = APIResult.<LoginProtocol.CISLoginUserData>Error(-1L, uie.errorMessage, uie.errorCode);

                CISApiDispatcher.SetNextSendMsgId(LoginRequestMsgID);
                LoginRequestMsgID = null;
                LoginProtocol.Send_LoginRequestResult(retVal);
            }

            @Override
            public void onCancel() {
                CISApplication.LogD(TAG, "login cancel");

                if (LoginRequestMsgID == null)
                    return;

                APIResult<LoginProtocol.CISLoginUserData> retVal = APIResult.<LoginProtocol.CISLoginUserData>Error(-1L, "user cancel", 0);

                // Unlike the other two callbacks, this one restores the id captured when this
                // listener was created, not the current static value.
                CISApiDispatcher.SetNextSendMsgId(curMsgId);
                LoginRequestMsgID = null;
                LoginProtocol.Send_LoginRequestResult(retVal);
            }
        };

        // Requests the "get_simple_userinfo" scope, with the final argument passed as true.
        int ret = m_sdkInstance.login(m_activity, "get_simple_userinfo", m_loginListener, true);
        // A return of 2 is treated as an H5 page that will not call back, so the error reply is
        // sent here at once. The null check skips it if a callback has already replied.
        if(ret == 2)
        {
            if (LoginRequestMsgID != null)
            {
                APIResult<LoginProtocol.CISLoginUserData> retVal = APIResult.<LoginProtocol.CISLoginUserData>Error(-1L, "show h5. No callback", 0);

                CISApiDispatcher.SetNextSendMsgId(LoginRequestMsgID);
                LoginRequestMsgID = null;
                LoginProtocol.Send_LoginRequestResult(retVal);
            }
        }
    }
    @Override
    public void Receive_Logout() {
        CISApplication.LogD(TAG, "logout");

        // Logout and clear-session run the same SDK logout. Neither sends a result.
        m_sdkInstance.logout(m_activity);
    }
    @Override
    public void Receive_ClearSession() {
        CISApplication.LogD(TAG, "clearsession");

        m_sdkInstance.logout(m_activity);
    }
    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetLoginUserData() {
        // No login data is stored here, so no message is returned.
        return null;
    }

    @Override
    public void Receive_ShareContent(SocialProtocol.CISSocialType socialType, SocialProtocol.CISShareType shareType, SocialProtocol.CISShareContent shareCont) {

        // Overwrites the id of any share still pending, so only the newest request gets a reply.
        SocialRequestMsgID = CISApiDispatcher.MsgCtx().MessageId;

        CISApplication.LogD(TAG, "shareContent:" + socialType + " shartype:" + shareType + " msgId:" +  SocialRequestMsgID);

        // The test action fires before any validation, so it is triggered even for requests
        // rejected just below.
        if(socialType == SocialProtocol.CISSocialType.QQ)
        {
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QQ");
        }else if(socialType == SocialProtocol.CISSocialType.QZone)
        {
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QZone");
        }

        // Share type is checked before social type. A non-image share to any platform therefore
        // reports "ShareType not supported".
        if(shareType != SocialProtocol.CISShareType.Image)
        {
            APIError apiError = APIError.create(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "ShareType not supported", 0L);
            CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
            SocialRequestMsgID = null;
            SocialProtocol.Send_ShareContentResult(APIResult.Error(apiError));
            return;
        }

        // Any social type other than QQ and QZone is rejected here. Past this point, the else
        // branch below means QZone.
        if( (socialType != SocialProtocol.CISSocialType.QZone) && (socialType != SocialProtocol.CISSocialType.QQ))
        {
            APIResult apiResult = APIResult.Error(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "SocialType not supported", 1);
            CISApplication.LogD(TAG, "socialTypeNotSupported:" + socialType);
            CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
            SocialRequestMsgID = null;
            SocialProtocol.Send_ShareContentResult(apiResult);
            return;
        }

        /* 本地图片超过5M时先压缩 */
        File imageFile = new File(shareCont.imagePath);
        // File.length gives bytes, or 0 for a missing file, which skips compression. Example:
        // 6,291,456 bytes / 1024 = 6144 KB, which is over 5120, so the image is compressed.
        // Exactly 5120 KB is sent as it is. Integer division has already truncated, so Math.round
        // changes nothing.
        long imageFileSize = imageFile.length();
        long realsize = Math.round(imageFileSize/1024);
        CISApplication.LogD(TAG, "origin size is " + realsize);
        if(realsize>(1024*5)) {
            // Every compression writes the same cache file, so each oversized share overwrites the
            // last one's output.
            String outputPath = m_activity.getCacheDir().getAbsolutePath() + "/compress_output.jpg";
            boolean ret = CISImageCompress.compressImage(shareCont.imagePath,outputPath, 1024*5, m_activity);
            if(ret == false)
            {
                CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                SocialRequestMsgID = null;
                SocialProtocol.Send_ShareContentResult(APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), "Compress Failed.", 2));
                return;
            }

            // This changes the caller's content object, which from now on points at the compressed
            // copy.
            shareCont.imagePath = outputPath;
        }

        /* 暂只支持分享图片 */
        if(socialType == SocialProtocol.CISSocialType.QQ)
        {
            // On this check's failure the result is sent without triggering a Failed test action.
            // The QZone branch does trigger one.
            if(Tencent.isSupportShareToQQ(m_activity) == false)
            {
                APIResult apiResult = APIResult.Error(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "share not supported", 2);

                CISApplication.Log(TAG, "sdk:share to qq not support");
                CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                SocialRequestMsgID = null;
                SocialProtocol.Send_ShareContentResult(apiResult);
                return;
            }

            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", shareCont.imagePath);
            // The site field of the share content is passed as the app name.
            params.putString("appName", shareCont.site);

            params.putInt("cflag", 2);
            m_shareListener = new IUiListener() {
                @Override
                public void onComplete(Object obj) {
                    // Each share callback triggers its result test action, restores the id, clears
                    // it and sends the result. Unlike the login callbacks, they do not check the
                    // id for null first.
                    CISApplication.Log(TAG, "share qq success id:" + SocialRequestMsgID);

                    SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QQ_Result_Succeeded");
                    APIResult retVal = APIResult.Success();
                    CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                    SocialRequestMsgID = null;
                    SocialProtocol.Send_ShareContentResult(retVal);
                }
                @Override
                public void onError(UiError uiE) {
                    CISApplication.LogE(TAG, "share to qq error:" + uiE.toString());

                    APIResult apiResult = APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), uiE.errorMessage, uiE.errorCode);

                    SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QQ_Result_Failed", apiResult.error);
                    CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                    SocialRequestMsgID = null;
                    SocialProtocol.Send_ShareContentResult(apiResult);
                }
                @Override
                public void onCancel() {

                    // The flag is set by onActivityResult just before this callback can run. It
                    // turns the cancel into a success reply and is reset afterwards, so only one
                    // cancel is converted.
                    if(cancelIsSucceededFlag) {
                        APIResult retVal = APIResult.Success();
                        CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                        SocialRequestMsgID = null;
                        SocialProtocol.Send_ShareContentResult(retVal);
                        cancelIsSucceededFlag = false;
                    }else
                    {
                        APIResult apiResult = APIResult.Error(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "user cancel", 0);

                        CISApplication.Log(TAG, "share qq cancel:" + SocialRequestMsgID);

                        SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QQ_Result_Canceled", apiResult.error);
                        CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                        SocialRequestMsgID = null;
                        SocialProtocol.Send_ShareContentResult(apiResult);
                    }
                }
            };

            // The outcome arrives through onActivityResult, which passes it to m_shareListener.
            m_sdkInstance.shareToQQ(m_activity, params, m_shareListener);
        }else
        {
            // When QZone is unsupported, the Failed test action is triggered before the error is
            // sent.
            if(Tencent.isSupportPushToQZone(m_activity) == false)
            {
                CISApplication.Log(TAG, "sdk:share to qzone not support");
                APIResult apiResult = APIResult.Error(SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "share not supported", 2);
                SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QZone_Result_Failed", apiResult.error);

                CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                SocialRequestMsgID = null;
                SocialProtocol.Send_ShareContentResult(apiResult);
                return;
            }

            // QZone takes a list of image paths; this one holds only the single local path. The
            // share text goes in as the summary.
            ArrayList<String> images = new ArrayList<String>();
            images.add(shareCont.imagePath);
            Bundle params = new Bundle();
            params.putInt("req_type", 3);
            params.putString("summary", shareCont.text);
            params.putStringArrayList("imageUrl", images);

            m_shareListener = new IUiListener() {
                @Override
                public void onComplete(Object obj) {
                    CISApplication.Log(TAG, "share qzone success");

                    SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QZone_Result_Succeeded");
                    APIResult retVal = APIResult.Success();

                    CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                    SocialRequestMsgID = null;
                    SocialProtocol.Send_ShareContentResult(retVal);
                }
                @Override
                public void onError(UiError uiE) {
                    CISApplication.LogE(TAG, "share to qzone error:" + uiE.toString());

                    APIResult apiResult = APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(), uiE.errorMessage, uiE.errorCode);

                    SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QZone_Result_Failed", apiResult.error);
                    CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                    SocialRequestMsgID = null;
                    SocialProtocol.Send_ShareContentResult(apiResult);
                }
                @Override
                public void onCancel() {

                    if(cancelIsSucceededFlag)
                    {
                        APIResult retVal = APIResult.Success();
                        CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                        SocialRequestMsgID = null;
                        SocialProtocol.Send_ShareContentResult(retVal);

                        cancelIsSucceededFlag = false;
                    }else
                    {
                        APIResult apiResult = APIResult.Error(SocialProtocol.CISSocialRetCode.Cancel.getValue(), "user cancel", 0);

                        CISApplication.Log(TAG, "share qzone cancel:" + SocialRequestMsgID);

                        SocialProtocol.TriggerAction(PROTOCOL, "ShareContent_ShareImage_QZone_Result_Canceled", apiResult.error);
                        CISApiDispatcher.SetNextSendMsgId(SocialRequestMsgID);
                        SocialRequestMsgID = null;
                        SocialProtocol.Send_ShareContentResult(apiResult);
                    }
                }
            };
            // Same listener wiring as the QQ branch: the result comes back through
            // onActivityResult with m_shareListener.
            m_sdkInstance.publishToQzone( m_activity, params, m_shareListener);
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedShareTypes(SocialProtocol.CISSocialType socialType) {
        CISApplication.LogD(TAG, "get supported shareTypes");

        SocialProtocol.CISShareType[] arr = null;
        // For any other social type, arr stays null but is still wrapped in a Success result.
        if( (socialType == SocialProtocol.CISSocialType.QZone) || (socialType == SocialProtocol.CISSocialType.QQ))
            arr = new SocialProtocol.CISShareType[] {SocialProtocol.CISShareType.Image};

        APIResult<SocialProtocol.CISShareType[]> retVal = APIResult.Success(arr);

        return SocialProtocol.Ret_GetSupportedShareTypesRet(retVal);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedSocialTypes() {
        CISApplication.LogD(TAG, "get supported socialType");

        /* 判断手机是否支持分享到QQ或者QZone，返回支持的平台列表 */
        ArrayList<SocialProtocol.CISSocialType> supportedTypes = new ArrayList<SocialProtocol.CISSocialType>();
        // The device is checked again on every call. If neither QQ nor QZone is supported, the
        // result is a successful empty array.
        if(Tencent.isSupportShareToQQ(m_activity))
            supportedTypes.add(SocialProtocol.CISSocialType.QQ);
        if(Tencent.isSupportPushToQZone(m_activity))
            supportedTypes.add(SocialProtocol.CISSocialType.QZone);

        SocialProtocol.CISSocialType[] socialTypes = supportedTypes.toArray(new SocialProtocol.CISSocialType[supportedTypes.size()]);

        APIResult<SocialProtocol.CISSocialType[]> retVal = APIResult.Success(socialTypes);

        return SocialProtocol.Ret_GetSupportedSocialTypesRet(retVal);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        CISApplication.LogD(TAG, "on activity result " + resultCode);

        // Runs before the SDK dispatch below, so a share onCancel triggered by that dispatch
        // already sees the flag set.
        if(resultCode == 0 && SocialRequestMsgID != null)/* Back from icon */
        {
            Log.d(TAG, "Back from icon");
            cancelIsSucceededFlag = true;
        }

        // Request code 11101 goes to the login listener. Every other code goes to the current
        // share listener.
        if( requestCode == 11101) {
            /* Login  */
            Tencent.onActivityResultData(requestCode, resultCode, data, m_loginListener);
        }
        else {
            /* Share */
            Tencent.onActivityResultData(requestCode, resultCode, data, m_shareListener);
        }
    }

    /**
     * The remaining lifecycle hooks need no work here. Only onActivityCreated holds state.
     */
    @Override
    public void onActivityStarted(Activity activity) {
    }
    @Override
    public void onActivityResumed(Activity activity) {
    }
    @Override
    public void onActivityPaused(Activity activity) {
    }
    @Override
    public void onActivityStopped(Activity activity) {
    }
    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Nothing is set up per process. All setup happens through onCreate and the activity
     * callbacks.
     */
    @Override
    public void onCreateInAllProcesses(Application application, boolean isMainProcess) {
    }
}
