/*
 * Implements TapTap login for the login protocol. onCreate registers this object under PROTOCOL.
 * Each activity creation re-reads ClientID and, when it is set, initialises the SDK and creates
 * the callback manager; m_inited records whether that happened. A login request remembers the
 * dispatcher message id, registers a callback and starts the login flow. The result comes back
 * through onActivityResult into the callback manager, and the callback sends the reply tagged with
 * the remembered id. The stored user id is read on demand from the SDK's current profile.
 */
package com.gallaria.taptaplogin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.gallaria.cisframework.protocol.LoginProtocol;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;

import java.lang.reflect.Field;
import java.util.HashMap;

public class CISTapTapLogin implements ICIScustomSDK1, LoginProtocol.ILoginProtocol {
    public static final String PROTOCOL = "com.gallaria.taptaplogin";
    private static final String TAG = "CISTapTapLogin";
    /**
     * Static, so it is shared by all instances. It holds the id of the pending login request, and
     * null means no reply is owed. It is set only in Receive_LoginRequest and cleared when a reply
     * is sent.
     */
    private static Long msgID = null;
    private Activity m_activity;
    private CallBackManager callBackManager;
    /**
     * Guards onActivityResult, since callBackManager exists only after a successful init. The same
     * flag is reported as the SDK init result.
     */
    private Boolean m_inited = false;

    @Override
    public void onCreate(Application app) {
        CISApplication.Log(TAG, "register receiver");
        LoginProtocol.RegisterProtocol(PROTOCOL, this);
    }

    @Override
    public void onCreateInAllProcesses(Application application, boolean isMergeProcess) {

    }

    @Override
    public void onActivityCreated(Activity activity) {
        this.m_activity = activity;
        // SDK initialization runs on every activity creation, not once per process.
        String ClientID = CISApplication.GetConfigData(CISTapTapLogin.class.getName(), "ClientID");
        CISApplication.LogD(TAG, "Login ClientID: " + ClientID);
        // An empty or absent ClientID leaves the SDK uninitialised and sets m_inited to false,
        // even if an earlier activity had initialised it.
        if (ClientID != null && !ClientID.isEmpty()) {
            TapTapSdk.sdkInitialize(m_activity.getApplicationContext(), ClientID);

            callBackManager =  CallBackManager.Factory.create();
            m_inited = true;
        } else {
            m_inited = false;
        }
    }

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this check, a result arriving before initialisation would reach a null
        // callBackManager.
        if (m_inited) {
            callBackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void Receive_SDKInit(HashMap data) {
        // Reports whether the SDK was initialised at the latest activity creation, so a call made
        // before any activity is created reports false.
        LoginProtocol.Send_SDKInitResult("TapTapLoginSDKInfo", m_inited, null);
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCate) {
        // This SDK provides no id and always returns null.
        return null;
    }

    @Override
    public void Receive_LoginRequest(HashMap params) {
        // The id is captured now because the callbacks run later, after this method has returned.
        msgID = CISApiDispatcher.MsgCtx().MessageId;
        LoginManager.getInstance().registerCallback(callBackManager, new TapTapLoginCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse loginResponse) {
                // the response carries the access token and mac key, so it is not logged
                CISApplication.LogD(TAG, "login complete");
                if (msgID == null) {
                    // need login first then it's not from login request
                    return;
                }

                LoginProtocol.CISLoginUserData loginUserData = new LoginProtocol.CISLoginUserData();
                loginUserData.extra = new HashMap<>();
                AccessToken accessToken = loginResponse.token;
                // Only the token's kid, access_token and mac_key are passed on, inside extra;
                // userid is not set on this path.
                loginUserData.extra.put("kid", accessToken.kid);
                loginUserData.extra.put("access_token", accessToken.access_token);
                loginUserData.extra.put("mac_key", accessToken.mac_key);

                APIResult<LoginProtocol.CISLoginUserData> ret = APIResult.Success(loginUserData);
                // SetNextSendMsgId must come before Send_LoginRequestResult so that the reply
                // carries the request's id. Clearing msgID before sending makes any later callback
                // return early.
                CISApiDispatcher.SetNextSendMsgId(msgID);
                msgID = null;
                LoginProtocol.Send_LoginRequestResult(ret);
            }

            @Override
            public void onCancel() {
                CISApplication.LogD(TAG, "login cancel");
                if (msgID == null) {
                    // need login first then it's not from login request
                    return;
                }
                // Cancel and error both use code -1. The last argument is 0 for a cancel and -1
                // for an error, and the message is "user cancel" or the throwable's localized
                // text.
                APIResult<LoginProtocol.CISLoginUserData> ret = APIResult.Error(-1L, "user cancel", 0);
                CISApiDispatcher.SetNextSendMsgId(msgID);
                msgID = null;
                LoginProtocol.Send_LoginRequestResult(ret);
            }

            @Override
            public void onError(Throwable throwable) {
                CISApplication.LogD(TAG, "login error:" + throwable.getLocalizedMessage());

                if (msgID == null) {
                    // need login first then it's not from login request
                    return;
                }

                APIResult<LoginProtocol.CISLoginUserData> ret = APIResult.Error(-1L, throwable.getLocalizedMessage(), -1);
                CISApiDispatcher.SetNextSendMsgId(msgID);
                msgID = null;
                LoginProtocol.Send_LoginRequestResult(ret);
            }
        });

        // The callback registration above must come before this call, so that it is in place when
        // the login flow returns.
        LoginManager.getInstance().logInWithReadPermissions(m_activity, "public_profile");

    }

    @Override
    public void Receive_Logout() {
        CISApplication.LogD(TAG, "Logout");
        // Only the SDK session is ended; msgID is left unchanged.
        LoginManager.getInstance().logout();
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetLoginUserData() {
        // If there is no current profile, profile.getClass() throws NullPointerException and the
        // catch returns an error result with code 0. The access token is only logged here, never
        // used.
        try {
            CISApplication.LogD(TAG, "Check Login Status");
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            Profile profile = Profile.getCurrentProfile();
            // only the presence of the token is logged, never its value
            CISApplication.LogD(TAG, "AccessToken: " + (accessToken != null) + "\nProfile: " +
                    profile);

            LoginProtocol.CISLoginUserData loginUserData = new LoginProtocol.CISLoginUserData();

            // the union id is only reachable through the private "unionid" field
            Field field = profile.getClass().getDeclaredField("unionid");
            // setAccessible is needed because the field is private. A missing field throws
            // NoSuchFieldException, which ends in the same error result.
            field.setAccessible(true);
            loginUserData.userid = (String) field.get(profile);

            return LoginProtocol.Ret_GetLoginUserDataRet(APIResult.Success(loginUserData));
        } catch (Exception e) {
            return LoginProtocol.Ret_GetLoginUserDataRet(APIResult.Error(APIError.create(0L, e.getLocalizedMessage(), 0L)));
        }
    }

    @Override
    public void Receive_ClearSession() {

    }
}
