/*
 * Forwards the framework's analytics protocol calls to the SolarEngine SDK as purchase, ad-click,
 * registration and login events. onCreate registers this instance under PROTOCOL and tries to
 * pre-initialize, and onActivityCreated finishes initialization, at once or after a one-second
 * delay if pre-initialization had not yet run. Both stages depend on the stored privacy flag,
 * which preInitSDK caches in m_privacyDone for initSDK to read. Transactions and special events
 * are dropped until m_inited is set, while account registration and session start reach the SDK
 * without that check.
 */
package com.gallaria.trackingio;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.CISCustomSDK;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.protocol.AnalyticsProtocol;
import com.reyun.solar.engine.OnAttributionListener;
import com.reyun.solar.engine.OnInitializationCallback;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.infos.SEAdClickEventModel;
import com.reyun.solar.engine.infos.SELoginEventModel;
import com.reyun.solar.engine.infos.SEPurchaseEventModel;
import com.reyun.solar.engine.infos.SERegisterEventModel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CISTrackingIO  extends CISCustomSDK implements AnalyticsProtocol.IAnalyticsProtocol {
    /**
     * Key under which onCreate registers this instance with AnalyticsProtocol.
     */
    public static String PROTOCOL = "com.gallaria.trackingio";

    public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";
    private static final String TAG = "CISTrackingIO";
    /**
     * Set once initSDK passes its guard, so it gates transaction and special-event reporting.
     */
    private boolean m_inited = false;
    /**
     * Becomes true only once preInitSDK has seen the privacy flag accepted, and is never reset.
     */
    private boolean m_preInited = false ;
    /**
     * Cached by preInitSDK; initSDK reads only this cached value, so it stays false until a
     * preInitSDK call has seen the flag set.
     */
    private  boolean m_privacyDone;

    @Override
    public void onCreate(Application application) {
        AnalyticsProtocol.RegisterProtocol(PROTOCOL, this);

        preInitSDK();
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Pre-initialization did not happen in onCreate, so it is retried here; if privacy is
        // still not accepted, the delayed initSDK returns early and the next created activity
        // tries again.
        if(false == m_preInited) {
            preInitSDK() ;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    initSDK();
                }
            }, 1000) ;
        } else {
            // Later activities also land here, where initSDK returns at once because m_inited is
            // already set.
            initSDK();
        }
    }

    private void preInitSDK()
    {
        if(m_preInited) {
            return ;
        }

        // The privacy status is read on each call until it is accepted, so an agreement accepted
        // after onCreate pre-initializes when the next activity is created.
        m_privacyDone = CISApplication.getSharedPreference().getBoolean("CIS_PRIVACY_STATUS", false);

        // pre-initialization only runs once the privacy agreement has been accepted
        if(m_privacyDone) {
            m_preInited = true ;
            CISApplication.LogD(TAG, "TrackingIO PreInit");
            // The AppKey is looked up in the config under this class's name, the same lookup
            // initSDK uses.
            String appKey = CISApplication.GetConfigData(getClass().getName(),"AppKey");
            SolarEngineManager.getInstance().preInit(CISApplication.getApplication(), appKey);
        }

    }

    private void initSDK()
    {
        // The SDK is not initialized before the privacy agreement has been accepted.
        if(m_inited || !m_privacyDone) {
            return ;
        }


        // Set before initialize is called and regardless of the callback status, so a failed
        // initialization is never retried.
        m_inited = true ;

        String appKey = CISApplication.GetConfigData(getClass().getName(),"AppKey");

        SolarEngineConfig seConfig;
        // With SDK debugging on, the config enables SDK logging and debug mode.
        if(CISApplication.getSDKDbg()) {
            seConfig = new SolarEngineConfig.Builder().logEnabled().isDebugModel(true).build() ;
        } else {
            seConfig = new SolarEngineConfig.Builder().build() ;
        }
        // The attribution listener is attached before the config is passed to initialize; results
        // are only logged.
        seConfig.setOnAttributionListener(new OnAttributionListener() {
            /**
             * get attribution success
             * @param jAttri JSON format Data
             */
            @Override
            public void onAttributionSuccess(JSONObject jAttri) {
                CISApplication.LogD(TAG, "TrackingIO get Attribution: " + jAttri.toString());
            }

            /**
             * get attribution fail
             * @param code error code
             */
            @Override
            public void onAttributionFail(int code) {
                CISApplication.LogE(TAG, "TrackingIO get Attribution Fail: " + code);
            }
        });

        SolarEngineManager.getInstance().initialize(CISApplication.getApplication(), appKey,
                seConfig, new OnInitializationCallback() {
                    @Override
                    public void onInitializationCompleted(int status) {

                        // status 0 means initialization succeeded
                        if(status == 0){

                            CISApplication.LogD(TAG, "TrackingIO SDKInit");

                        }else{
                            CISApplication.LogE(TAG, "TrackingIO SDKInit Failed");
                        }
                    }
                });
    }

    /**
     * Generic events are only logged and are not sent to the SDK.
     */
    @Override
    public void Receive_LogEvent(String sEvent, HashMap userData) {
        CISApplication.LogD(TAG, "TrackingIO-> LogEvent");
    }

    @Override
    public void Receive_LogTransection(String itemName, String transId, String sku, double amount, String currencyName, HashMap param) {
        if(false == m_inited) {
            return ;
        }

        CISApplication.LogD(TAG, "LogTransaction TransID: "+transId+" ItemName: "+itemName);

        String currencyType;
        // For example, param {"paymentType": "alipay"} gives "alipay", while a null param or
        // missing key gives "CISUnknown".
        if (param != null && param.get("paymentType")!=null)
        {
            currencyType = param.get("paymentType").toString() ;
        } else {
            currencyType = "CISUnknown" ;
        }

        // A null or empty currency falls back to "CNY".
        if (null == currencyName || currencyName.isEmpty()) {
            currencyName = "CNY";
        }

        // The amount is cast from double to float, and the remaining purchase fields are fixed:
        // empty strings, quantities of 1 and 1, and a null last argument.
        SEPurchaseEventModel purchaseEventModel = new SEPurchaseEventModel(transId,(float) amount, currencyName, currencyType,  "",  "",1, 1, "",  null);
        SolarEngineManager.getInstance().trackPurchase(purchaseEventModel);
    }

    @Override
    public void Receive_LogUserData(String userId, String gender, int age, String version) {
        // User data is ignored.
        return ;
    }

    @Override
    public void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap param) {

    }

    @Override
    public void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventId, HashMap param) {
        if (false== m_inited)
        {
            return;
        }

        // The None event is only logged.
        if(eventId == Defines.AnalyticsSpecialEvent.None){
            CISApplication.LogD(TAG, "Even is None" + eventId);
        }
        else {
            switch (eventId){
                case AdClick:
                    // Calls toString on both values directly, so an AdClick param must contain
                    // "adPlatform" and "adID". Every other event id falls to the empty default and
                    // is dropped.
                    setAdClick(param.get("adPlatform").toString(), param.get("adID").toString());
                    break;
                default:
            }
        }
    }
    @Override
    public void Receive_SDKInit(HashMap cpConfig, Defines.ProtocolCategory category) {

    }
    @Override
    public void Receive_RegistSuperProperty(HashMap param) {

    }
    @Override
    public void Receive_UnregisterSuperProperty(String[] keys) {

    }

    @Override
    public void Receive_RegisterAccount(String accountID) {
        // Runs without the m_inited check. If put throws, the exception is swallowed and the event
        // is still tracked with an empty extra object.
        JSONObject extra = new JSONObject() ;
        try {
            extra.put("userId", accountID) ;
        } catch (JSONException e) {

        }
        // The event is built with an empty first argument, status "success", and the extra holding
        // the account ID as "userId".
        SERegisterEventModel seRegisterEventModel = new SERegisterEventModel("", "success", extra);
        SolarEngineManager.getInstance().trackAppRegister(seRegisterEventModel);
    }

    @Override
    public void Receive_StartSession(String accountID) {

        // Builds the same "userId" extra as Receive_RegisterAccount, also without an m_inited
        // check.
        JSONObject extra = new JSONObject() ;
        try {
            extra.put("userId", accountID) ;
        } catch (JSONException e) {

        }
        SELoginEventModel seLoginEventModel = new SELoginEventModel("", "success", extra);
        SolarEngineManager.getInstance().trackAppLogin(seLoginEventModel);

        // The account ID goes to the SDK's login only after the login event has been tracked.
        SolarEngineManager.getInstance().login(accountID);
    }

    @Override
    public void Receive_EndSession(String userId) {

    }

    @Override
    public CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category) {
        // The SDK id is the name of the TrackingIOGASDKInfo enum constant.
        return AnalyticsProtocol.Ret_GetSDKIdRet(Defines.GASDKEnum.TrackingIOGASDKInfo.toString());
    }

    private void setAdClick(String adPlatform, String adId) {

        CISApplication.LogD(TAG, "Event AdClick");
        // Only the platform and ad ID vary; the other fields are fixed as an empty string, 1 and
        // null.
        SEAdClickEventModel adClickEventModel = new SEAdClickEventModel(adPlatform, "", 1, adId, null);
        SolarEngineManager.getInstance().trackAdClick(adClickEventModel);

    }
}
