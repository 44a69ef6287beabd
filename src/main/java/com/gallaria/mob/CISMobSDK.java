/*
 * Connects the framework's SMS protocol to the Mob SMS SDK and to an optional SecVerify
 * implementation loaded by reflection. onCreate registers this object as the SMS protocol handler.
 * Receive_SDKInit reads the app key and secret from config, initialises MobSDK, loads SecVerify
 * when enabled and registers the SMS event handler. Each request method saves the dispatcher's
 * current message id in a field and starts an asynchronous call; the matching callback hands that
 * id back to the dispatcher, clears the field and sends the result, and a callback with no saved
 * id is dropped. Activity callbacks register and unregister the SMS handler along with the first
 * activity seen.
 */
package com.gallaria.mob;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.gallaria.cisframework.protocol.SMSProtocol;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMSRetCode;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMSVerificationResult;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMSVerifyType;
import com.gallaria.cisframework.protocol.SMSProtocol.CISSMS_PreVerificationResult;
import com.gallaria.cisframework.protocol.SMSProtocol.ISMSProtocol;
import com.mob.MobSDK;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each message-id field holds at most one pending request. It is null when nothing is waiting, so
 * a saved id is answered at most once.
 */
public class CISMobSDK implements ICIScustomSDK, ISMSProtocol
{
    private static final String TAG = "CISMobSDK";
    private static final String PROVIDER_SMS = "sharesdk";

    /**
     * Null until GetSMSCallbackHandler first runs, and null again after the tracked activity is
     * destroyed.
     */
    private EventHandler smsEventHandler = null;
    private Long RefreshSMSCountryCodeMsgID; //读取国家区码消息的ID
    private Long RequestVerificationMsgID; //请求验证码消息的ID
    /**
     * Id of the pending pre-verification request. It is set in Receive_RequestPNVPreverification
     * and cleared when its answer is sent.
     */
    private Long RequestPreVerificationMsgID;
    private static final String PROTOCOL_SMS = "com.gallaria.mob.sms";
    /**
     * Zone and phone of the pending SMS code request. They are set only for the SMS type and are
     * read and cleared only by the success branch of the event handler.
     */
    private String m_zone;
    private String m_phone;
    private boolean isInited = false; //是否已经初始化，防止重复初始化

    /**
     * Success flag of the latest pre-verification, false until one succeeds. PhoneNumber
     * verification is refused while it is false.
     */
    private boolean isSecverifyAvailable;
    /**
     * True only when the config value "SecVerifyEnabled" is exactly "true". It also decides
     * whether PhoneNumber is advertised as a supported type.
     */
    private boolean isSecverifyEnabled;
    private ISecVerifyInterface secVerifyImpl;
    /**
     * First activity seen by onActivityCreated. Only its destruction unregisters the SMS handler.
     */
    private Activity mainActivity;


    @Override
    public void Receive_SDKInit(HashMap sdkConfigInfo, Defines.ProtocolCategory protocolCategory)
    {
        // Any other category is ignored and no init result is sent.
        if(protocolCategory == Defines.ProtocolCategory.SMS)
        {
            // A repeated init reports success again without initialising MobSDK a second time or
            // registering another handler.
            if(this.isInited)
            {
                SMSProtocol.Send_SDKInitResult(SMSProtocol.SMSSDKEnum.MobSMSSDKInfo.toString(), true, null);
                return;
            }
            // Both values are looked up with this class's name as the config key.
            String appKey = CISApplication.GetConfigData(this.getClass().getName(), "SMS_ID");
            String appSecret = CISApplication.GetConfigData(this.getClass().getName(), "SMS_TOKEN");
            CISApplication.LogD(TAG, "init appKey: " + appKey);
            // If either value is missing, a failure is reported and isInited stays false, so a
            // later init call can try again.
            if (appKey != null && appSecret != null)
            {
                MobSDK.init(CISApplication.getApplication(), appKey, appSecret);
                MobSDK.submitPolicyGrantResult(true);
                String secverifyEnabled = CISApplication.GetConfigData(this.getClass().getName(), "SecVerifyEnabled");
                this.isSecverifyEnabled = "true".equals(secverifyEnabled);

                if(this.isSecverifyEnabled){
                    try{
                        // The SecVerify class is loaded by name. If loading fails, the error is
                        // logged and secVerifyImpl stays null while isSecverifyEnabled stays true;
                        // preVerify and Verify then answer with the not-enabled error.
                        Class clazz = Class.forName("com.gallaria.mob.secverify.CISMobSecVerify");
                        Object obj = clazz.newInstance();
                        if(obj instanceof ISecVerifyInterface){
                            this.secVerifyImpl = (ISecVerifyInterface)obj;
                        }
                    } catch (Exception e){
                        Log.e(TAG, "Init CISMobSecVerify faied",e);
                    }
                }

                Log.d(TAG, "onCreate: is SecverifyEnabled= " + this.isSecverifyEnabled);
                // GetSMSCallbackHandler caches its instance, so the same handler is registered
                // here (or when the game's activity is created again) and unregistered in
                // onActivityDestroyed.
                SMSSDK.registerEventHandler(this.GetSMSCallbackHandler());
                SMSProtocol.Send_SDKInitResult(SMSProtocol.SMSSDKEnum.MobSMSSDKInfo.toString(), true, null);
                // This flag also lets onActivityCreated register the handler for later activities.
                this.isInited = true;
            }
            else
            {
                CISApplication.LogE(TAG, "appKey or appSecret is null. Abort.");
                SMSProtocol.Send_SDKInitResult(SMSProtocol.SMSSDKEnum.MobSMSSDKInfo.toString(), false, null);
            }
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory)
    {
        // Returns null for any category other than SMS.
        if(protocolCategory == Defines.ProtocolCategory.SMS)
            return SMSProtocol.Ret_GetSDKIdRet("MobSMSSDKInfo");
        return null;
    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSupportedVerifyType() {
        ArrayList<SMSProtocol.CISSMSVerifyType> supportType = new ArrayList<>();
        // Example: with SecVerify enabled the list is [PhoneNumber, SMS]; otherwise it is just
        // [SMS].
        if(this.isSecverifyEnabled){
            supportType.add(SMSProtocol.CISSMSVerifyType.PhoneNumber);
        }
        supportType.add(SMSProtocol.CISSMSVerifyType.SMS);
        return SMSProtocol.Ret_GetSupportedVerifyTypeRet(supportType);
    }

    /**
     * 获得短信验证回调（发送验证码，读取国家列表）
     */
    private EventHandler GetSMSCallbackHandler()
    {
        if (smsEventHandler != null)
        {
            return smsEventHandler;
        }
        smsEventHandler = new EventHandler()
        {

            // Every result starts marked as SMS from the "sharesdk" provider. Only the
            // verification-code and country-list events are handled; other events or result codes
            // send nothing.
            public void afterEvent(int event, int result, Object data)
            {
                Log.d(TAG, "event = " + event + "  result = " + result);
                CISSMSVerificationResult smsResult = new CISSMSVerificationResult();
                smsResult.usedType = CISSMSVerifyType.SMS;
                smsResult.provider = PROVIDER_SMS;
                if (result == SMSSDK.RESULT_COMPLETE)
                {//回调完成
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE)
                    {
                        // With no pending request the event is stale or already answered, so it is
                        // dropped.
                        if(RequestVerificationMsgID == null || m_phone == null || m_zone == null)
                        {
                            return;
                        }
                        // The saved id goes to the dispatcher before the Send_ call, and the field
                        // is cleared so a duplicate event finds nothing pending.
                        CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                        RequestVerificationMsgID = null;
                        //验证码已发送
                        smsResult.errcode = CISSMSRetCode.SUCCESS;
                        smsResult.phone = m_phone;
                        smsResult.zone = m_zone;
                        // Cleared so the next request starts without old values.
                        m_phone = null;
                        m_zone = null;
                        SMSProtocol.Send_RequestVerificationResult(APIResult.Success(smsResult));
                    }
                    else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES)
                    {
                        // A country list with no pending request is ignored.
                        if(RefreshSMSCountryCodeMsgID == null)
                            return;
                        CISApiDispatcher.SetNextSendMsgId(RefreshSMSCountryCodeMsgID);
                        RefreshSMSCountryCodeMsgID = null;
                        CISApplication.LogD(TAG, "国家列表"+data.toString());
                        //返回支持发送验证码的国家列表
                        SMSProtocol.Send_RefreshSMSCountryCodeResult((ArrayList) data);
                    }
                }
                else if (result == SMSSDK.RESULT_ERROR)
                {
                    CISApplication.LogE(TAG, "SMSSDK.RESULT_ERROR");
                    //回调出错
                    if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE)
                    {
                        // Only the message id is checked here; m_phone and m_zone are left as they
                        // are until the next SMS request overwrites them.
                        if(RequestVerificationMsgID == null)
                        {
                            return;
                        }
                        CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                        RequestVerificationMsgID = null;
                        //获取验证码失败
                        String errorMsg = ((Throwable) data).getMessage();
                        Log.d(TAG, "errorMsg = " + errorMsg);
                        // Unknown is the fallback when the message carries no usable status.
                        int errorCode = Defines.APICommonError.Unknown.getValue();
                        try
                        {
                            // The message is parsed as JSON and its "status" is read as the code.
                            // If it is not JSON (or absent), the code stays Unknown, or becomes
                            // NetworkError for the one host-resolution message matched below.
                            JSONObject jsonObject = new JSONObject(errorMsg == null ? "" : errorMsg);
                            errorCode = jsonObject.getInt("status");
                        }
                        catch (JSONException e)
                        {
                            if("Unable to resolve host \"code.sms.mob.com\": No address associated with hostname".equals(errorMsg))
                            {
                                errorCode = Defines.APICommonError.NetworkError.getValue();
                            }
                            e.printStackTrace();
                        }

                        // Provider codes map to protocol codes. For example, a message
                        // {"status":603} gives ER_SMS_INVALID_PHONE_NUMBER, 472 gives
                        // ER_SMS_FREQUENCY_LIMIT, and any code not listed, including the Unknown
                        // fallback, gives ER_SMS_SEND_FAIL.
                        switch (errorCode)
                        {
                            case 467:
                            case 472:
                                //短信发送失败, 频率超限
                                smsResult.errcode = CISSMSRetCode.ER_SMS_FREQUENCY_LIMIT;
                                break;
                            case 603:
                                //短信发送失败, 非法的短信接收号码
                                smsResult.errcode = CISSMSRetCode.ER_SMS_INVALID_PHONE_NUMBER;
                                break;
                            case 600:
                            case 601:
                                //短信发送失败, 超过限额
                                smsResult.errcode = CISSMSRetCode.ER_SMS_FREQUENCY_LIMIT;
                                break;
                            default:
                                //短信发送失败
                                smsResult.errcode = CISSMSRetCode.ER_SMS_SEND_FAIL;
                                break;
                        }

                        Log.d(TAG, "Get RequestVerificationMsgID = " + String.valueOf(RequestVerificationMsgID));
                        // The error carries the protocol code, the raw provider message and the
                        // provider code, together with the partly filled result.
                        SMSProtocol.Send_RequestVerificationResult(APIResult.Error(APIError.create(smsResult.errcode.getValue(), errorMsg, errorCode),smsResult));
                        return;
                    }
                    else if (event == SMSSDK.EVENT_GET_SUPPORTED_COUNTRIES)
                    {
                        if(RefreshSMSCountryCodeMsgID == null)
                            return;
                        // The country request is answered too, with no countries.
                        CISApiDispatcher.SetNextSendMsgId(RefreshSMSCountryCodeMsgID);
                        RefreshSMSCountryCodeMsgID = null;
                        SMSProtocol.Send_RefreshSMSCountryCodeResult(new ArrayList());
                    }
                }
            }

        };
        return smsEventHandler;
    }

    /**
     * 从外部获取读取国家区码的指令
     */
    @Override
    public void Receive_RefreshSMSCountryCode()
    {
        // The id is saved before the SDK call because the asynchronous handler reads it to answer.
        RefreshSMSCountryCodeMsgID = CISApiDispatcher.MsgCtx().MessageId;
        //读取国家区码
        SMSSDK.getSupportedCountries();
    }

    /**
     * @param verifyType  验证类型
     * @param zone        电话区码
     * @param phoneOrCode 电话号码
     * @param tempId       模板id
     */
    @Override
    public void Receive_RequestVerification(CISSMSVerifyType verifyType, String zone, String phoneOrCode, String tempId, HashMap params) {
        // Saved for every type: each branch either answers at once and clears it, or leaves it for
        // a callback.
        RequestVerificationMsgID = CISApiDispatcher.MsgCtx().MessageId;

        if(verifyType == CISSMSVerifyType.SMS){
            CISApplication.LogD(TAG, "GetCode zone :" + zone + " phone: " + phoneOrCode);
               //保存电话号码与区码
            m_zone = zone;
            m_phone = phoneOrCode;
            // The template id is passed through unchanged; the answer arrives in
            // GetSMSCallbackHandler's afterEvent.
            SMSSDK.getVerificationCode(zone, phoneOrCode,tempId,null);
        } else if(verifyType == CISSMSVerifyType.PhoneNumber){

            // PhoneNumber verification needs a successful pre-verification first, which sets
            // isSecverifyAvailable.
            if(!this.isSecverifyAvailable){
                CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                RequestVerificationMsgID = null;
                SMSProtocol.Send_RequestVerificationResult(GetSendSMSFailedResult("PreVerify is required to be called first."));
                return;
            }
            this.Verify();
        } else {
            // An unsupported type is answered at once with a send failure that names the type.
            CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
            RequestVerificationMsgID = null;
            SMSProtocol.Send_RequestVerificationResult(GetSendSMSFailedResult(String.format("Verify Type {%s} not Supported", verifyType.toString())));
        }
    }

    /**
     * Builds a send-failure result with the ER_SMS_SEND_FAIL value in both code positions and the
     * given text as message. The result has no phone or zone.
     */
    private APIResult<CISSMSVerificationResult> GetSendSMSFailedResult(String errorString){
        CISSMSVerificationResult result = new CISSMSVerificationResult();
        result.errcode = CISSMSRetCode.ER_SMS_SEND_FAIL;
        return APIResult.Error(APIError.create(
                result.errcode.getValue(), errorString, result.errcode.getValue()), result);
    }

    @Override
    public void Receive_RequestPNVPreverification() {
        // The id is saved here and read by preVerify's callback.
        this.RequestPreVerificationMsgID = CISApiDispatcher.MsgCtx().MessageId;
        this.preVerify();
    }


    private APIError GetSecVerifyNotEnabledError(){
        CISSMSRetCode errcode = CISSMSRetCode.ER_SMS_SEND_FAIL;
        return APIError.create(errcode.getValue(), "SecVerify is not enabled", errcode.getValue());
    }

    private void preVerify()
    {
        //SecVerify预验证
        if(!this.isSecverifyEnabled || this.secVerifyImpl == null){
            // Answered at once with the not-enabled error and no result body.
            CISApiDispatcher.SetNextSendMsgId(this.RequestPreVerificationMsgID);
            this.RequestPreVerificationMsgID = null;
            SMSProtocol.Send_PNVPreVerificationResult(APIResult.Error(this.GetSecVerifyNotEnabledError()));
            return;
        }

        //预取号
        this.secVerifyImpl.preVerify(new ISecVerifyInterface.CISPreVerificationCallBack() {
            @Override
            public void OnCallback(APIResult<CISSMS_PreVerificationResult> result) {

                // The result is sent only if a request is still pending, but it updates
                // availability either way.
                if(RequestPreVerificationMsgID != null){
                    CISApiDispatcher.SetNextSendMsgId(RequestPreVerificationMsgID);
                    RequestPreVerificationMsgID = null;
                    SMSProtocol.Send_PNVPreVerificationResult(result);
                }

                // A failed pre-verification turns PhoneNumber verification off again until a later
                // one succeeds.
                isSecverifyAvailable = result.success;
            }
        });
    }

    private void Verify(){

        //SecVerify验证
        if(!this.isSecverifyEnabled || this.secVerifyImpl == null){
            // Answers the pending request at once with the not-enabled error and a result carrying
            // ER_SMS_SEND_FAIL.
            CISApiDispatcher.SetNextSendMsgId(this.RequestVerificationMsgID);
            this.RequestVerificationMsgID = null;
            CISSMSVerificationResult result = new CISSMSVerificationResult();
            result.errcode = CISSMSRetCode.ER_SMS_SEND_FAIL;
            SMSProtocol.Send_RequestVerificationResult(APIResult.Error(this.GetSecVerifyNotEnabledError(),result));
            return;
        }

        this.secVerifyImpl.verify(new ISecVerifyInterface.CISRequestVerificationCallBack() {
            @Override
            public void OnCallback(APIResult<CISSMSVerificationResult> result) {

                // Drops the callback when the request was already answered.
                if(RequestVerificationMsgID == null)
                {
                    return;
                }
                CISApiDispatcher.SetNextSendMsgId(RequestVerificationMsgID);
                RequestVerificationMsgID = null;
                SMSProtocol.Send_RequestVerificationResult(result);
            }
        });
    }

    @Override
    public void onCreate(Application app)
    {
        // Registers this object under PROTOCOL_SMS, so the framework routes SMS protocol calls
        // here.
        SMSProtocol.RegisterProtocol(PROTOCOL_SMS, this);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the game's activity takes the handler with it, not a web page or SDK screen.
        if (activity != this.mainActivity) {
            return;
        }
        // Clearing the field makes GetSMSCallbackHandler build a fresh handler on its next call;
        // the next game activity registers it again.
        this.mainActivity = null;
        // Unregisters the same cached instance that was registered, then drops it.
        if(this.smsEventHandler != null){
            SMSSDK.unregisterEventHandler(this.smsEventHandler);
            this.smsEventHandler = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Only the first activity is tracked while none is held; later ones are ignored until it
        // is destroyed.
        if (this.mainActivity == null) {
            this.mainActivity = activity;
            // Before init finishes, Receive_SDKInit does the registration itself.
            if (this.isInited) {
                SMSSDK.registerEventHandler(this.GetSMSCallbackHandler());
            }
        }
    }

    /**
     * Left empty; these lifecycle events need no work here.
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
}
