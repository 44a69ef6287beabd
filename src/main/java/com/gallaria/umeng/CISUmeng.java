/*
 * Starts the Umeng analytics and game-analytics SDKs when the application is created, then serves
 * analytics requests that arrive through CISApiDispatcher. onCreate reads the app key and channel
 * from this class's config entry and the secret from the push component's entry, initialises the
 * SDKs, records the outcome as a CISUnitTest action, and finally registers this object under
 * PROTOCOL. The Receive_ overrides of CISUmengProtocol pass events, errors, payments and session
 * starts to UMGameAgent or MobclickAgent, while activity resume and pause calls feed its session
 * timing. Every SDK call uses m_app, so onCreate must run before any other method.
 */
package com.gallaria.umeng;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class CISUmeng extends CISUmengProtocol implements ICIScustomSDK
{
    private static final String TAG = "CISUmeng";

    // region Init
    public CISUmeng() {
    }

    /**
     * Holds the Application given to onCreate; every later SDK call and device lookup uses it, so
     * it is null until onCreate has run.
     */
    private Application m_app;

    @Override
    public void onCreate(Application app) {
        m_app = app;
        // The init action is declared before the attempt so that either the success trigger below
        // or the error trigger in the catch resolves it.
        CISUnitTest.InitAndAwakeAction(ACTION_UMENG_INIT, PROTOCOL, "analytics");
        try
        {
            String appkey = CISApplication.GetConfigData(this.getClass().getName(), "appid_Android");
            String channel = CISApplication.GetConfigData(this.getClass().getName(), "channelid");
            // The secret comes from the push component's config entry, so analytics and push share
            // one secret value.
            String secretKey = CISApplication.GetConfigData("com.gallaria.umeng.push.CISUMengPush", "Secret");
            CISApplication.LogD(TAG, " appkey:" + appkey + " channel:" + channel);
            // Logging is set before init so the SDK's own init output follows the framework's
            // verbosity setting.
            UMConfigure.setLogEnabled(CISApplication.getLogVerb());
            UMConfigure.init(m_app, appkey, channel, UMConfigure.DEVICE_TYPE_PHONE, secretKey);
            UMGameAgent.init(m_app);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            CISUnitTest.TriggerAction(ACTION_UMENG_INIT, PROTOCOL, "analytics");
        }
        catch(Exception e)
        {
            Log.e(TAG, "onCreate: " + e);
            // Any exception from config lookup or SDK init is reported as an Unknown common error,
            // and the method carries on afterwards.
            APIError error = APIError.create(Defines.APICommonError.Unknown.getValue(), e.toString(), Defines.APICommonError.Unknown.getValue());
            CISUnitTest.TriggerAction(ACTION_UMENG_INIT, PROTOCOL, "analytics", error);
        }

        // Runs even when init failed, since it only queries device identifiers.
        PrintUmengDeviceId();

        // Registration comes last, so dispatcher messages reach this object only after the SDK
        // setup has been attempted.
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity) {


    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Passing resume and pause to the game agent lets it measure how long each activity stays in
     * the foreground.
     */
    public void onActivityResumed(Activity activity){
        UMGameAgent.onResume(activity);
    }

    public void onActivityPaused(Activity activity){
        UMGameAgent.onPause(activity);
    }
    // endregion

    // region Test id
    private void PrintUmengDeviceId(){
        //读取友盟设备id
        String deviceId = DeviceConfig.getDeviceIdForGeneral(m_app);
        String deviceMAC = DeviceConfig.getMac(m_app);

        Log("TestDeviceId:" + deviceId + " deviceMac:" + deviceMAC);

    }
    // endregion

    private final String ACTION_UMENG_INIT = "UMengInit";
    /**
     * Guards Receive_SDKInit so the LogEvent test action is awakened only on the first SDKInit
     * message; later ones just log.
     */
    private boolean m_inited = false;
    //是否调用过事件接口
    private boolean m_unitTestLogEvt = false;
    //是否调用过错误接口
    private boolean m_unitTestLogErr = false;

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String msgName, CISApiDispatcher.CISApiMessage msg)
    {
        // The inherited handler is asked first and a non-null reply from it wins, so only
        // GetDeviceInfo is answered here; exceptions are logged and the caller gets null, the same
        // as for unknown names.
        CISApiDispatcher.CISApiMessage ret = super.processMessageCall(msgName, msg);
        if(ret != null)
            return ret;
        try
        {
            switch(msgName)
            {
                case "GetDeviceInfo":
                    return Receive_GetDeviceInfo();
                default:
                    break;
            }
        }
        catch(Exception e)
        {
            Log.e(msg.Protocol, "ProcessMsg - " + msgName + "\n " + e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    void Receive_SDKInit(HashMap extra)
    {
        Log("SDKInit");
        if(m_inited)
            return;
        m_inited = true;

        CISUnitTest.InitAndAwakeAction("LogEvent", PROTOCOL, "analytics");
    }

    @Override
    void Receive_LogEvent(String eventId, HashMap eventMap)
    {
        try
        {
            // The first successful event triggers the LogEvent test action once and later events
            // go only to the SDK; each failure triggers the action again with an error.
            UMGameAgent.onEvent(m_app, eventId, eventMap);
            if(!m_unitTestLogEvt){
                m_unitTestLogEvt = true;
                CISUnitTest.TriggerAction("LogEvent", PROTOCOL, "analytics");
            }
        }
        catch (Exception e)
        {
            Log.e(PROTOCOL, "Receive_LogEvent: " + e);
            APIError error = APIError.create(Defines.APICommonError.Unknown.getValue(), e.toString(), Defines.APICommonError.Unknown.getValue());
            CISUnitTest.TriggerAction("LogEvent", PROTOCOL, "analytics", error);
        }
    }

    @Override
    void Receive_RegistSuperProperty(HashMap properties)
    {

    }

    @Override
    void Receive_UnregisterSuperProperty(String[] keys)
    {

    }

    @Override
    void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap property)
    {

    }

    @Override
    void Receive_LogTransection(String orderId, String productId, String currencyType, final double amount,String paySource, HashMap property)
    {
        UMGameAgent.pay(amount,productId,1,amount,20);
    }

    @Override
    void Receive_RegisterAccount(String account)
    {

    }

    @Override
    void Receive_LogException(String exceptionName, boolean fatalMark, String reason, String stackTrace,  HashMap property)
    {
        try {
            // Name and stack trace are joined with a newline into one report; fatalMark, reason
            // and property are not sent.
            UMGameAgent.reportError(m_app, exceptionName + "\n" + stackTrace);
            if(!m_unitTestLogErr){
                m_unitTestLogErr = true;
                CISUnitTest.TriggerAction("LogException", PROTOCOL, "analytics");
            }
        }
        catch (Exception e) {
            APIError error = APIError.create(Defines.APICommonError.Unknown.getValue(), e.toString(), Defines.APICommonError.Unknown.getValue());
            CISUnitTest.TriggerAction("LogException", PROTOCOL, "analytics", error);
        }
    }

    @Override
    void Receive_StartSession(final String userId)
    {
        CISApplication.Log(TAG, "start session:" + userId);
        // The user id also serves as a page name: the page is opened now and closed by the timer
        // shortly after, so each session start records one brief page view.
        UMGameAgent.onProfileSignIn(userId);
        MobclickAgent.onPageStart(userId); //统计页面
        final Timer timer = new Timer();
        // onPageEnd is sent with a delay of 500 ms
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                CISApplication.Log(TAG, "onPageEnd " + userId);
                MobclickAgent.onPageEnd(userId);
                // Cancelling inside the task ends the Timer's background thread after its single
                // run.
                timer.cancel();
            }
        }, 500);
    }

    @Override
    void Receive_EndSession(final String userId)
    {

    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolType)
    {
        return null;
    }

    @Override
    void Receive_LogUserData(String userId, String gender, int age, String version)
    {

    }

    private CISApiDispatcher.CISApiMessage Receive_GetDeviceInfo()
    {
        // The %S conversion upper-cases the MAC, so id abc with mac aa:bb gives
        // {"device_id":"abc","mac":"AA:BB"}.
        String deviceInfoStr = String.format("{\"device_id\":\"%s\",\"mac\":\"%S\"}", DeviceConfig.getDeviceIdForGeneral(m_app), DeviceConfig.getMac(m_app));

        // The reply is named ret and carries the JSON text in device_info_json.
        CISApiDispatcher.CISApiMessage ret = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        ret.putProperty("device_info_json", deviceInfoStr);

        return ret;
    }
}
