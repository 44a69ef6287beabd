/*
 * Bridges TapTap login, moment community, anti-addiction and license-check SDK calls into the CIS
 * framework's login and supply protocols. onCreate registers this object with both protocols and
 * the api dispatcher and reads the client id, and onActivityCreated stores the activity that later
 * SDK calls are given. Requests arrive as Receive_* calls or dispatcher selectors; asynchronous
 * SDK callbacks answer them by restoring the saved request id (msg_login or msg_anti) with
 * SetNextSendMsgId, sending a result and clearing that id. Flags keep each SDK initialised once,
 * and bUseTaptapAnti, loaded when real-name info is requested, decides whether anti-addiction
 * calls reach the SDK or get a code -1 reply.
 */
package com.gallaria.taptapsdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.LoginProtocol;
import com.gallaria.cisframework.protocol.SupplyProtocol;
import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.Callback;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;
import com.tapsdk.antiaddictionui.AntiAddictionUICallback;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.tapsdk.moment.TapMoment;
import com.taptap.pay.sdk.library.TapLicenseCallback;
import com.taptap.pay.sdk.library.TapLicenseHelper;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/*
* TapTap SDK
* */

public class CISTapTapSDK extends CISCustomSDK implements SupplyProtocol.ISupplyGameCommunityProtocol, LoginProtocol.ILoginProtocol,LoginProtocol.IRealNameExtProtocol, CISApiDispatcher.CISApiProtocol  {

    private String TAG = "CISTapTapSDK";
    private final String PROTOCOL = "com.gallaria.taptapsdk";
    private String clientID = "";
    private Activity mActivity;
    /**
     * Message id of the login request still waiting for an answer, or null when none is pending;
     * whichever of the login callbacks or onActivityResumed sees it first answers and clears it.
     */
    private Long msg_login = null;
    /**
     * Message id of the real-name or verify request waiting for the anti-addiction UI callback, or
     * null when nothing is pending.
     */
    private Long msg_anti = null;
    /**
     * Passed to the anti-addiction startup; set by the "setUnionID" selector, refilled from the
     * current login profile when null or empty, and cleared on logout.
     */
    private String unionID;

    /**
     * The three binit flags make login, moment and anti-addiction SDK init run at most once each,
     * even when the framework repeats its init request.
     */
    private boolean binitLogin = false;
    private boolean binitSupply = false;
    private boolean binitAnti = false;
    /**
     * True while a startup comes from Receive_GetRealNameUserInfo, so the UI callback replies with
     * user info instead of a plain anti-addiction message.
     */
    private boolean bstartUpAnti = false;
    /**
     * Stays false until Receive_GetRealNameUserInfo reads the "EnableAntiAddiction" config, so
     * every anti-addiction path before that answers with code -1.
     */
    private boolean bUseTaptapAnti = false;

    /*
     * onCreate
     * */
    @Override
    public void onCreate(Application app) {
        super.onCreate(app);
        LoginProtocol.RegisterProtocol(PROTOCOL , this);
        SupplyProtocol.RegisterProtocol(PROTOCOL , this);
        // 监听 CISApiDispatcher 消息
        CISApiDispatcher.RegistReceiver(PROTOCOL , this);
        // Read from the section named by the runtime class name, which for this class is the same
        // string as PROTOCOL + ".CISTapTapSDK" used by the other config reads.
        clientID = CISApplication.GetConfigData(this.getClass().getName(), "ClientID");
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        Log.d(TAG, "onActivityDestroyed");
        super.onActivityDestroyed(activity);
    }

    /*
     * onActivityCreated
     * */
    @Override
    public void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        // Kept for TapMoment, TapLoginHelper, anti-addiction and license calls, so those only work
        // after an activity has been created.
        mActivity = activity;
        InitAnticrack();
    }

    /*
     * onActivityResumed
     * */
    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        // With no login pending there is nothing to cancel on resume.
        if (msg_login == null) {
            return;
        }

        // A login still pending when the activity resumes is reported as a user cancel; clearing
        // msg_login first means a login callback that arrives later returns early and sends
        // nothing.
        APIResult<LoginProtocol.CISLoginUserData> apiResult = APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue() , "user cancel" , -1);
        CISApiDispatcher.SetNextSendMsgId(msg_login);
        msg_login = null;
        LoginProtocol.Send_LoginRequestResult(apiResult);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
    }

    /*
     * Receive_SDKInit
     * */
    @Override
    public void Receive_SDKInit(HashMap data , Defines.ProtocolCategory category) {

        if( category == Defines.ProtocolCategory.Supply) {
            // The init result is sent before the once-only guard, so every init request gets a
            // reply while TapMoment is set up only on the first.
            SupplyProtocol.Send_SDKInitResult(SupplyProtocol.SupplementarySDKEnum.TapTapSDKMomentSupplementarySDKInfo.name(), true, null);
            if (binitSupply) {
                return;
            }
            binitSupply = true;
            // 初始化
            TapMoment.init(mActivity, clientID);
            TapMoment.setCallback(new TapMoment.TapMomentCallback() {
                @Override
                public void onCallback(int code, String message) {
                    CISApplication.LogD(TAG, "receive taptap moment callback code:" + code + " msg:" + message);
                }
            });

        }else if( category ==  Defines.ProtocolCategory.Login ){

            // As with the supply branch, the reply goes out on every call and only the first one
            // calls TapLoginHelper.init; categories other than Supply and Login do nothing.
            LoginProtocol.Send_SDKInitResult(LoginProtocol.LoginSDKEnum.TapTapSDKLoginSDKInfo.name(), true, null);

            if (binitLogin) {
                return;
            }

            binitLogin = true;
            // init sdk
            TapLoginHelper.init(mActivity, clientID);

        }
    }
    /*
     * Receive_LoginRequest
     * */
    @Override
    public void Receive_LoginRequest(HashMap data) {
        // Saved before the callback is registered so each outcome below can tie its reply to this
        // request id.
        msg_login = CISApiDispatcher.MsgCtx().MessageId;
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(AccessToken currentToken) {
                // Each callback answers only once per request; if onActivityResumed or another
                // callback already cleared msg_login, this one is dropped.
                if (msg_login == null) {
                    return;
                }
                // The token's kid, access_token and mac_key plus the configured client id are
                // handed to the framework as extra data with ptype "tap".
                HashMap extra = new HashMap();
                extra.put("kid", currentToken.kid);
                extra.put("access_token", currentToken.access_token);
                extra.put("client_id", clientID);
                extra.put("mac_key", currentToken.mac_key);
                LoginProtocol.CISLoginUserData loginUserData = new LoginProtocol.CISLoginUserData();
                loginUserData.extra = extra;
                loginUserData.ptype = "tap";
                APIResult<LoginProtocol.CISLoginUserData> apiResult = APIResult.Success(loginUserData);
                CISApiDispatcher.SetNextSendMsgId(msg_login);
                msg_login = null;
                LoginProtocol.Send_LoginRequestResult(apiResult);
            }

            @Override
            public void onLoginCancel() {
                if (msg_login == null) {
                    return;
                }
                APIResult<LoginProtocol.CISLoginUserData> apiResult = APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_USER_CANCEL.getValue() , "user cancel" , -1);
                CISApiDispatcher.SetNextSendMsgId(msg_login);
                msg_login = null;
                LoginProtocol.Send_LoginRequestResult(apiResult);
            }

            @Override
            public void onLoginError(AccountGlobalError ex) {
                if (msg_login == null) {
                    return;
                }
                APIResult<LoginProtocol.CISLoginUserData> apiResult = APIResult.Error(LoginProtocol.CISLoginRetCode.SDK_AUTH_FAILED.getValue(), ex.getMessage(), -1);
                CISApiDispatcher.SetNextSendMsgId(msg_login);
                msg_login = null;
                LoginProtocol.Send_LoginRequestResult(apiResult);
            }
        });
        // Only "basic_info" and "public_profile" are passed through; e.g. "public_profile" starts
        // that scope, while null or any other value such as "email" falls back to "basic_info".
        String scope = CISApplication.GetConfigData(PROTOCOL +".CISTapTapSDK", "Scope");
        if(scope != null) {
            if (Objects.equals(scope, "basic_info")) {
                TapLoginHelper.startTapLogin(mActivity, "basic_info");
            } else if (Objects.equals(scope, "public_profile")) {
                TapLoginHelper.startTapLogin(mActivity, "public_profile");
            } else {
                TapLoginHelper.startTapLogin(mActivity, "basic_info");
            }
        } else {
            TapLoginHelper.startTapLogin(mActivity, "basic_info");
        }
    }

    /*
     * Receive_Logout
     * */
    @Override
    public void Receive_Logout() {
        TapLoginHelper.logout();
        // Cleared so the next anti-addiction startup reloads the union id from whichever profile
        // is then logged in.
        unionID = null;
        if( bUseTaptapAnti) {
            AntiAddictionUIKit.exit();
        }
    }

    /*
     * Receive_GetSDKId
     * */
    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // Returns null for categories other than Supply and Login.
        if( category == Defines.ProtocolCategory.Supply) {
            return SupplyProtocol.Ret_GetSDKIdRet(SupplyProtocol.SupplementarySDKEnum.TapTapSDKMomentSupplementarySDKInfo.name());
        }else if( category == Defines.ProtocolCategory.Login){
            return LoginProtocol.Ret_GetSDKIdRet(LoginProtocol.LoginSDKEnum.TapTapSDKLoginSDKInfo.toString());
        }
        return null;
    }

    /*
     * Receive_GameCommunityFetchNotification
     * */
    @Override
    public void Receive_GameCommunityFetchNotification() {
        TapMoment.fetchNotification();
    }

    /*
     * Receive_GameCommunityOpen
     * */
    @Override
    public void Receive_GameCommunityOpen() {
        TapMoment.open(TapMoment.ORIENTATION_SENSOR);
    }
    /*
     * Receive_GameCommunityClose
     * */
    @Override
    public void Receive_GameCommunityClose() {
        TapMoment.close();
    }

    /*
     * Receive_GetRealNameUserInfo
     * */
    @Override
    public void Receive_GetRealNameUserInfo() {
        // A missing or non-"true" config value parses to false, which turns off the TapTap
        // anti-addiction paths here and in processMessage.
        bUseTaptapAnti = Boolean.parseBoolean(CISApplication.GetConfigData(PROTOCOL +".CISTapTapSDK", "EnableAntiAddiction"));
        // Saved before init and startup so the UI callback in checkTaptapAnti can address its
        // reply to this request.
        msg_anti = CISApiDispatcher.MsgCtx().MessageId;
        if(bUseTaptapAnti )
        {
            // Init runs before bstartUpAnti is set and startup is called, so the callback is
            // registered before any startup result can arrive.
            checkTaptapAnti();
            bstartUpAnti = true;
            if(unionID == null || unionID.equals("")){
                unionID = TapLoginHelper.getCurrentProfile().getUnionid();
            }
            AntiAddictionUIKit.startup(mActivity, /*closable*/ true, unionID);
        }
        else
        {
            // With anti-addiction disabled the request is answered at once with a NoSDKSupported
            // error.
            CISApiDispatcher.SetNextSendMsgId(msg_anti);
            LoginProtocol.Send_GetRealNameUserInfoResult( APIResult.Error( Defines.APICommonError.NoSDKSupported.getValue(),"TaptapAnti Not Enable" ));
            msg_anti = null;
        }
    }

    /*
     * Receive_RequestRealNameVerify
     * */
    @Override
    public void Receive_RequestRealNameVerify() {
        // Unlike Receive_GetRealNameUserInfo, bstartUpAnti is left unchanged here, so the callback
        // sends an anti-addiction message carrying the SDK's code.
        msg_anti = CISApiDispatcher.MsgCtx().MessageId;

        if( bUseTaptapAnti) {
            checkTaptapAnti();
            if(unionID == null || unionID.equals("")){
                unionID = TapLoginHelper.getCurrentProfile().getUnionid();
            }
            AntiAddictionUIKit.startup(mActivity, /*closable*/ true, unionID);
        } else {
            CISApiDispatcher.SetNextSendMsgId(msg_anti);
            // With anti-addiction disabled the request gets an immediate message with code -1.
            LoginProtocol.CISAntiAddictionMsg antiMsg = getAntiMsg(-1);
            LoginProtocol.Send_AntiAddictionMessage(antiMsg);
            msg_anti = null;
        }
    }

    /*
     * Receive_AntiAddictionConfirm
     * */
    @Override
    public void Receive_AntiAddictionConfirm(HashMap data) {

    }

    /*
     * InitAnticrack
     * */
    private void InitAnticrack() {
        // License checking runs on each activity creation only when "EnableAnticrack" parses as
        // true.
        Boolean bUseTaptapAnticrack = Boolean.parseBoolean(CISApplication.GetConfigData(this.getClass().getName() , "EnableAnticrack"));
        if( bUseTaptapAnticrack ){
            TapLicenseHelper.setLicenseCallback(new TapLicenseCallback() {
                @Override
                public void onLicenseSuccess() {
                }
            });
            TapLicenseHelper.check(mActivity);
        }
    }

    /*
     * CISApiProtocol
     * */
    @Override
    public void processMessage(String selector , CISApiDispatcher.CISApiMessage msg) {
        // Fire-and-forget selectors; unknown selectors are ignored, and each anti-addiction
        // selector replies with code -1 when bUseTaptapAnti is false.
        switch (selector) {
            case "setUnionID":
                unionID = msg.getPropertyString("id");
                break;
            case "checkPayLimit":
                Receive_TapTapAntiAddiction_CheckPayLimit(msg.getPropertyInt("amount"));
                break;
            case "paySuccess":
                Receive_TapTapAntiAddiction_PaySuccess(msg.getPropertyInt("amount"));
                break;
            case "enterGame":
                if(!bUseTaptapAnti){
                    LoginProtocol.Send_AntiAddictionMessage(getAntiMsg(-1));
                    break;
                }
                AntiAddictionUIKit.enterGame();
                break;
            case "leaveGame":
                if(!bUseTaptapAnti){
                    LoginProtocol.Send_AntiAddictionMessage(getAntiMsg(-1));
                    break;
                }
                AntiAddictionUIKit.leaveGame();
                break;
            default:
                break;
        }
    }

    /*
     * CISApiProtocol
     * */
    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String selector , CISApiDispatcher.CISApiMessage msg) {

        // The only synchronous selector; any other returns null, and with no current profile the
        // "name" property is null.
        if(selector.equals("getUserName")) {
            // No one logged in: no name.
            Profile profile = TapLoginHelper.getCurrentProfile();
            String userName = profile == null ? null : profile.getName();
            CISApiDispatcher.CISApiMessage apiMessage = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
            apiMessage.putProperty("name", userName);
            return apiMessage;
        } else {
            return null;
        }
    }


    /*
     * Receive_TapTapAntiAddiction_CheckPayLimit
     * */
    private void Receive_TapTapAntiAddiction_CheckPayLimit(int amount)
    {
        // Replies are mapped from the SDK result: status true gives code 2002, status false or an
        // SDK error gives 2001, and disabled anti-addiction gives -1.
        if(!bUseTaptapAnti){
            LoginProtocol.Send_AntiAddictionMessage( getAntiMsg(-1) );
            return;
        }
        AntiAddictionKit.checkPayLimit(amount, new Callback<CheckPayResult>() {
            @Override
            public void onSuccess(CheckPayResult data) {
                if (data.status) {
                    LoginProtocol.Send_AntiAddictionMessage( getAntiMsg(2002) );
                } else {
                    LoginProtocol.Send_AntiAddictionMessage( getAntiMsg(2001) );
                }
            }

            @Override
            public void onError(Throwable tr) {
                CISApplication.LogE(TAG , tr.getMessage());
                LoginProtocol.Send_AntiAddictionMessage( getAntiMsg(2001) );
            }
        });
    }

    /*
     * Receive_TapTapAntiAddiction_PaySuccess
     * */
    private void Receive_TapTapAntiAddiction_PaySuccess(int amount)
    {
        if(!bUseTaptapAnti){
            LoginProtocol.Send_AntiAddictionMessage( getAntiMsg(-1) );
            return;
        }
        // A recorded payment gives code 2003 and an SDK error gives 2004.
        AntiAddictionKit.submitPayResult(amount, new Callback<SubmitPayResult>() {
            @Override
            public void onSuccess(SubmitPayResult data) {
                LoginProtocol.Send_AntiAddictionMessage(getAntiMsg(2003));
            }

            @Override
            public void onError(Throwable tr) {
                LoginProtocol.Send_AntiAddictionMessage(getAntiMsg(2004));
            }
        });
    }

    /*
     * getAntiMsg
     * */
    private LoginProtocol.CISAntiAddictionMsg getAntiMsg(int code){
        // Every message is tagged with the TapTap login SDK and carries only the given code under
        // "code" in extra.
        LoginProtocol.CISAntiAddictionMsg antiAddictionMsg = new LoginProtocol.CISAntiAddictionMsg();
        antiAddictionMsg.sdk = LoginProtocol.LoginSDKEnum.TapTapSDKLoginSDKInfo;
        HashMap extra = new HashMap();
        extra.put("code" , code);
        antiAddictionMsg.extra = extra;
        return antiAddictionMsg;
    }

    /*
    * checkTaptapAnti
    * */
    private void checkTaptapAnti(){
        // Later calls return at once, so the UI callback below is registered only once and serves
        // both real-name and verify requests.
        if(binitAnti){
            return;
        }
        binitAnti = true;
        Config config = new Config.Builder()
                .withClientId(clientID)
                .showSwitchAccount(false)
                .build();
        AntiAddictionUIKit.init(mActivity, config, new AntiAddictionUICallback() {
            @Override
            public void onCallback(int code, Map<String, Object> extraData) {
                // Callbacks that arrive with no pending request are ignored.
                if(msg_anti != null) {
                    CISApiDispatcher.SetNextSendMsgId(msg_anti);
                    if(bstartUpAnti){
                        bstartUpAnti = false;
                        LoginProtocol.RealNameUserInfo userInfo = new LoginProtocol.RealNameUserInfo();
                        // Only code 500 counts as verified: 500 gives age 18, verified and adult,
                        // while e.g. 1000 gives age 1, unverified and not adult.
                        userInfo.age = code == 500 ? 18 : 1;
                        userInfo.isVerified = code == 500;
                        userInfo.isAdult = code == 500;
                        if(unionID == null || unionID.isEmpty()){
                            unionID = TapLoginHelper.getCurrentProfile().getUnionid();
                        }
                        userInfo.userid = unionID;
                        APIResult userInfoResult = APIResult.Success(userInfo);
                        LoginProtocol.Send_GetRealNameUserInfoResult(userInfoResult);
                    }
                    else
                    {
                        LoginProtocol.CISAntiAddictionMsg antiMsg = getAntiMsg(code);
                        LoginProtocol.Send_AntiAddictionMessage( antiMsg );
                    }
                    // Cleared after either reply, so a second callback for the same request is
                    // ignored.
                    msg_anti = null;
                }
            }

        });
    }
}
