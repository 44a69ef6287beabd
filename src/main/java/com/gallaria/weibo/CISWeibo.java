/*
 * Connects the game's social-sharing protocol to the Weibo Android SDK. When the first activity is
 * created, it reads the app key from config, builds the SDK handle and registers itself under
 * PROTOCOL. After that, Receive_SDKInit reports whether the handle exists, and
 * Receive_ShareContent stores the dispatcher's current message id in the static MsgId before
 * sharing. Each outcome path restores that id with SetNextSendMsgId, clears it and sends a share
 * result. Those paths are app missing, unsupported type, compression or argument failure, SDK
 * callbacks routed through onActivityResult, and onNewIntent. Whichever path runs first consumes
 * the id, so the guarded paths that run later send no reply.
 */
package com.gallaria.weibo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.SocialProtocol;
import com.gallaria.cisframework.utility.CISImageCompress;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;
import java.util.HashMap;

public class CISWeibo  implements ICIScustomSDK1 , SocialProtocol.ISocialProtocol , WbShareCallback {
    //region Private Variables
    public static final String TAG = "[CISWeibo] java ";
    /**
     * The key under which this object registers with SocialProtocol, and the sender key on every
     * dispatched message and triggered action.
     */
    public final static String PROTOCOL = "com.gallaria.weibo";
    private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * The permission list requested at authorization, passed with REDIRECT_URL into the AuthInfo
     * built in onActivityCreated.
     */
    private static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write";

    /**
     * The first activity seen. It is the context for SDK setup, the package lookup and the cache
     * directory that receives compressed images.
     */
    private Activity mActivity;
    private static final String WB_PACKAGE = "com.sina.weibo";
    /**
     * Static SDK handle, built once in onActivityCreated. It stays null until then, which SDKInit
     * reports as failure and onActivityResult checks before forwarding.
     */
    private static IWBAPI mWBAPI;
    /**
     * Message id of the pending share request, or null once its reply has been sent. It is set in
     * Receive_ShareContent and cleared by the first result path that runs.
     */
    static Long MsgId;

    /*
     * 回调是否执行完毕 isReceiveShareCallback
     * */
    public static boolean isReceiveShareCallback =false;

    /*
     * 是否分享过
     * */
    public static boolean isShared = false;

    //endregion

    //region Init SDK
    private void SDKInit() {
        // Success depends only on whether onActivityCreated has already built the handle; the
        // config map given to Receive_SDKInit is not consulted.
        if(mWBAPI != null){
            SocialProtocol.Send_SDKInitResult(SocialProtocol.SocialSDKEnum.WeiboSocialSDKInfo.toString(), true, null);
        }
        else {
            SocialProtocol.Send_SDKInitResult(SocialProtocol.SocialSDKEnum.WeiboSocialSDKInfo.toString() , false, null);
        }
    }

    /**
     * Sends the authorization outcome as an "AuthInfo" message with state 1 for success, 2 for
     * error and 3 for cancel; the access token itself is not forwarded. It needs mWBAPI to be
     * non-null.
     */
    private void startAuth() {

        Log.d(TAG, "startAuth: ");
        Log.d(TAG, REDIRECT_URL);
        mWBAPI.authorize(new WbAuthListener() {
            @Override
            public void onComplete(Oauth2AccessToken oauth2AccessToken) {
                Log.d(TAG, "------>SUCCESS");
                CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL , "AuthInfo" , null ,null);
                message.putProperty("state" , 1);
                CISApiDispatcher.SendMessage(message);
            }

            @Override
            public void onError(UiError uiError) {
                Log.d(TAG, "------>error");
                CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL , "AuthInfo" , null , null);
                message.putProperty("state" , 2);
                CISApiDispatcher.SendMessage(message);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "----->cancel");
                CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL , "AuthInfo" , null , null);
                message.putProperty("state" , 3);
                CISApiDispatcher.SendMessage(message);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWBAPI != null) {
            // The same intent goes to both handlers; doResultIntent delivers share outcomes back
            // to this object's onComplete, onError or onCancel.
            mWBAPI.authorizeCallback(requestCode, resultCode, data);
            mWBAPI.doResultIntent(data, this);
        }
    }

    @Override
    public void onComplete() {
        // Returns silently when no share is pending, for example when onNewIntent has already
        // answered the request.
        if(MsgId == null){
            return;
        }
        SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Succeeded");
        // Restores the original request's id so the result goes out as its reply, then clears the
        // id so no other path replies again.
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult( APIResult.Success());
        isReceiveShareCallback = true;

    }

    @Override
    public void onError(UiError uiError) {

        // The failure action is triggered even when no share is pending, because it runs before
        // the guard; in onComplete the success action comes after the guard.
        SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed", APIError.create(SocialProtocol.CISSocialRetCode.Failed.getValue() , uiError.errorMessage , uiError.errorCode));
        if(MsgId == null){
            return;
        }
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult( APIResult.Error(SocialProtocol.CISSocialRetCode.Failed.getValue(),
                uiError.errorMessage , uiError.errorCode));
        isReceiveShareCallback = true;

    }

    @Override
    public void onCancel() {

        // Same order as onError: the action fires first, and the reply is sent only if an id is
        // pending. The reply carries "User cancel" with code 0.
        SocialProtocol.TriggerAction( PROTOCOL, "ShareContentResult_Canceled",
                APIError.create( SocialProtocol.CISSocialRetCode.Cancel.getValue(), "User canceled", 0L));
        if(MsgId == null){
            return;
        }
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult( APIResult.Error( SocialProtocol.CISSocialRetCode.Cancel.getValue(), "User cancel", 0));
        isReceiveShareCallback = true;
    }

    /**
     * The SDK is set up here rather than in Receive_SDKInit. SocialProtocol therefore learns of
     * this protocol only once an activity exists, and only after that does SDKInit report success.
     */
    @Override
    public void onActivityCreated(Activity activity) {
        // The game's activity, created first: later ones (SDK or web pages) neither replace it nor register again.
        if (this.mActivity != null)
            return;
        this.mActivity = activity;
        CISApplication.Log(TAG, "register receiver");
        // The app key is read under this class's full name with the key "Appkey" and passed to
        // AuthInfo together with the fixed redirect URL and scope.
        String appKey = CISApplication.GetConfigData("com.gallaria.weibo.CISWeibo", "Appkey");
        AuthInfo authInfo = new AuthInfo(mActivity, appKey, REDIRECT_URL, SCOPE);
        mWBAPI = WBAPIFactory.createWBAPI(mActivity);
        mWBAPI.registerApp(mActivity, authInfo);
        mWBAPI.setLoggerEnable(true);
        // Registration comes last, so the protocol is reachable only after mWBAPI exists.
        SocialProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }


    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }



    /*
    *
    * 分享图片
    *
    * */
    private void SharePhoto(SocialProtocol.CISSocialType socialType, SocialProtocol.CISShareType shareType ,SocialProtocol.CISShareContent content){
        // Only the Image share type with SinaWeibo proceeds. A wrong share type replies
        // NotSupported with code 0, and a wrong social type replies NotSupported with code 1.
        CISApplication.LogD(TAG, "shareContent:" + socialType + " shartype:" + shareType + " msgId:" + MsgId);
        if(shareType != SocialProtocol.CISShareType.Image){
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed", APIError.create( SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "Share Type not supported", 0L));
            if(MsgId == null){
                return;
            }
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            MsgId = null;
            SocialProtocol.Send_ShareContentResult( APIResult.Error( SocialProtocol.CISSocialRetCode.NotSupported.getValue(),
                    "ShareType not supported", 0));
            return;
        }
        if (socialType ==SocialProtocol.CISSocialType.SinaWeibo){
            ImageObject imageObject = new ImageObject();
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            //图片压缩
            String compressPath = compressImage(content);

            //图片压缩后
            if(compressPath != null){
                //分享文本
                TextObject textObject = new TextObject();
                // The share text goes out only when compression succeeds; in the else branch
                // nothing is shared.
                textObject.text = content.text;
                weiboMessage.textObject = textObject;
                //图片本地路径
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The decoded bitmap is used only above Q (API 30 and later), where the image goes
                // in memory; on Q and below the SDK is given the file path instead.
                final Bitmap bm = BitmapFactory.decodeFile(compressPath, options);

                //图片
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    imageObject.setImageData(bm);
                }
                else {
                    imageObject.setImagePath(compressPath);
                }
                // When the image object fails the SDK's own argument check, the reply is
                // ParamInvalid with code 3 and nothing is shared.
                if(!imageObject.checkArgs()){
                    CISApiDispatcher.SetNextSendMsgId(MsgId);
                    MsgId = null;
                    SocialProtocol.Send_ShareContentResult( APIResult.Error( Defines.APICommonError.ParamInvalid.getValue() , "Args error" , 3));
                    return;
                }
                weiboMessage.imageObject = imageObject;
                //分享消息
                isShared = true;
                isReceiveShareCallback = false;
                // The outcome arrives later, through onActivityResult into the WbShareCallback
                // methods, which then send the reply.
                mWBAPI.shareMessage(weiboMessage, false);

            }
            else {
                // A null path from compressImage replies Failed with code 2.
                CISApiDispatcher.SetNextSendMsgId(MsgId);
                MsgId = null;
                SocialProtocol.Send_ShareContentResult( APIResult.Error( SocialProtocol.CISSocialRetCode.Failed.getValue(), "Compress Failed.", 2));
            }
        }
        else {
            CISApplication.LogD(TAG, "socialTypeNotSupported:" + socialType);
            SocialProtocol.TriggerAction(PROTOCOL, "ShareContentResult_Failed", APIError.create( SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "Share to Weibo not supported", 1L));
            if(MsgId == null){
                return;
            }
            CISApiDispatcher.SetNextSendMsgId(MsgId);
            MsgId = null;
            SocialProtocol.Send_ShareContentResult( APIResult.Error( SocialProtocol.CISSocialRetCode.NotSupported.getValue(), "SocialType not supported", 1));

        }
    }

    /*
    *
    * 图片压缩：超过上限（KB）时压缩，失败返回 null
    * */
    private String compressImage(SocialProtocol.CISShareContent content) {
        String imagePath = content.imagePath;
        // Long division truncates to whole KB. For example, a 1,500,000-byte file gives 1464. A
        // missing file has length 0, so it is never compressed.
        long size = Math.round(new File(imagePath).length() / 1024);
        int maxSize;
        // Limits are in KB: 400 above Q, where SharePhoto passes the decoded bitmap, and 25600
        // otherwise.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
            maxSize = 400;
        }
        else {
            maxSize = 25600;
        }
        // The override must be a Double, or the cast throws. Its fraction is dropped, so 200.7
        // becomes a 200 KB limit.
        if(content.extra != null && content.extra.containsKey("maxPhotoSize")){
            Double photoSize = (Double) content.extra.get("maxPhotoSize");
            maxSize = photoSize.intValue();
        }

        // Only files strictly over the limit are compressed: 401 KB above Q is compressed, 400 KB
        // is not. Each compression writes the same cache file name, replacing the previous output.
        if(size > maxSize){
            String outputPath = mActivity.getExternalCacheDir().getAbsolutePath() + "/compress_output.jpg";
            // A false result from the compressor makes the method return null, which SharePhoto
            // reports as a compression failure.
            if (!CISImageCompress.compressImage(imagePath, outputPath, maxSize , mActivity)){
                return null;
            }
            imagePath = outputPath;
        }else {
            Log.d(TAG, "No compression required.");
        }
        return imagePath;
    }

    /*
    *
    * 检查是否安装了移动应用
    * */
    private boolean checkAppInstalled(Context context, String pkgName) {
        // A null or empty package name counts as not installed without querying PackageManager.
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            // With flags 0 this is only a presence check; NameNotFoundException means the app is
            // not installed.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            Log.d(TAG, pkgName + " isn't exist!");
        }
        return packageInfo != null;

    }
    //endregion

    //region ISocialProtocol



    @Override
    public void Receive_SDKInit(HashMap config) {
        SDKInit();
        // Each action awakened below is later fired through TriggerAction by the share paths in
        // this class.
        SocialProtocol.InitUnitTest(PROTOCOL);
        SocialProtocol.AwakeAction( PROTOCOL, "ShareContent_ShareImage_AppInstalled");
        SocialProtocol.AwakeAction( PROTOCOL, "ShareContent_ShareImage_AppNotInstalled");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Succeeded");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Failed");
        SocialProtocol.AwakeAction(PROTOCOL, "ShareContentResult_Canceled");
    }

    @Override
    public void Receive_ShareContent(SocialProtocol.CISSocialType socialType, SocialProtocol.CISShareType shareType, SocialProtocol.CISShareContent data) {
        // The id is captured first so every branch below, and the later SDK callbacks, can address
        // the reply to this request.
        MsgId = CISApiDispatcher.MsgCtx().MessageId;
        // The Weibo app must be installed for any share attempt; otherwise the reply is
        // AppNotInstalled with code 0.
        if(checkAppInstalled(mActivity, WB_PACKAGE) ){
            SocialProtocol.TriggerAction( PROTOCOL, "ShareContent_ShareImage_AppInstalled");
            SharePhoto(socialType, shareType , data);
            return;
        }
        CISApplication.LogD(TAG, "shareContent:" + socialType + " shartype:" + shareType + " msgId:" + MsgId);
        SocialProtocol.TriggerAction( PROTOCOL, "ShareContent_ShareImage_AppNotInstalled");
        if(MsgId == null){
            return;
        }
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;
        SocialProtocol.Send_ShareContentResult( APIResult.Error(SocialProtocol.CISSocialRetCode.AppNotInstalled.getValue(), "App not installed", 0));
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // Only the Social category yields an id; any other category returns null.
        switch (category){
            case Social:
                return SocialProtocol.Ret_GetSDKIdRet(SocialProtocol.SocialSDKEnum.WeiboSocialSDKInfo.toString());
        }
        return null;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedShareTypes(SocialProtocol.CISSocialType socialType) {
        // Image is the only share type advertised, matching the single type SharePhoto accepts.
        SocialProtocol.CISShareType[] arrayOfCISShareTypes = new SocialProtocol.CISShareType[1];
        arrayOfCISShareTypes[0] = SocialProtocol.CISShareType.Image;
        return SocialProtocol.Ret_GetSupportedShareTypesRet(APIResult.Success(arrayOfCISShareTypes));
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedSocialTypes() {
        SocialProtocol.CISSocialType[] arrayOfCISSocialTypes = new SocialProtocol.CISSocialType[1];
        // SinaWeibo is the only social type advertised, the only one SharePhoto shares to.
        arrayOfCISSocialTypes[0] = SocialProtocol.CISSocialType.SinaWeibo;
        return SocialProtocol.Ret_GetSupportedSocialTypesRet(APIResult.Success(arrayOfCISSocialTypes));
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }


    //endregion

    public void onNewIntent(Intent data){

        // A new intent arriving while a share is still pending is answered as a user cancel with
        // code 1. The id is cleared, so a later guarded SDK callback sends no second reply.
        Log.d(TAG, "OnNewIntent");
        if(MsgId == null){
            return;
        }
        CISApiDispatcher.SetNextSendMsgId(MsgId);
        MsgId = null;

        SocialProtocol.Send_ShareContentResult( APIResult.Error( SocialProtocol.CISSocialRetCode.Cancel.getValue(), "User cancel",  1));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only logs; the SDK handle and mActivity are kept.
        CISApplication.Log(TAG, "OnDestroy");
    }

    @Override
    public void onCreate(Application application) {

    }

    @Override
    public void onCreateInAllProcesses(Application application, boolean isMainProcess) {

    }


}
