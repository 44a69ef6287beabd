/*
 * Forwards analytics commands arriving through CISApiDispatcher to the TapDB SDK. onCreate
 * initialises TapDB from the AppId and Channel config values, and only then registers this object
 * under PROTOCOL, so dispatched commands reach an SDK that is already initialised. Activity resume
 * and stop are passed on to TapDB. Of the received commands, only transactions, session start and
 * super properties produce TapDB calls; the rest are accepted and ignored.
 */
package com.gallaria.tapdb;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICIScustomSDK;
import com.tapdb.sdk.TapDB;

import java.util.HashMap;

public class CISTapDB extends CISTapDBProtocol implements ICIScustomSDK {
    static final String PROTOCOL = "com.gallaria.tapdb";
    static final String TAG = "CISTapDB";


    @Override
    public void onCreate(Application application) {
        // Both config lookups are keyed by the runtime class name, so a subclass would read its
        // own config section.
        String appId = CISApplication.GetConfigData(this.getClass().getName(), "AppId");

        TapDB.init(application, appId, CISApplication.GetConfigData(this.getClass().getName(), "Channel"), "");

        Log.d(TAG, "SDK Inited");
        CISApplication.LogD(TAG, "Inited with appId: " + appId);
        CISApiDispatcher.RegistReceiver(PROTOCOL, this);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        CISApplication.Log(TAG, "register receiver");
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        TapDB.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        TapDB.onStop(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    @Override
    void Receive_SDKInit(HashMap data) {

    }

    /**
     * The channel comes from the optional "payment" entry of data and falls back to an empty
     * string. The price is sent in cents as a long: 19.99 * 100 evaluates to 1998.9999999999998,
     * Math.round gives 1999, and plain truncation would have given 1998.
     */
    @Override
    void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data) {
        String channel = "";
        if (data != null && data.get("payment") != null) {
            channel = (String) data.get("payment");
        }

        CISApplication.LogD(TAG, "LogTransection");

        // price is reported in cents; rounding avoids losing a cent to floating point error
        TapDB.onCharge(transId, item, Math.round(price * 100), currencyCode, channel);
    }

    @Override
    void Receive_LogEvent(String name, HashMap data) {

    }

    @Override
    void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data) {

    }

    @Override
    void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap data) {

    }


    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCate) {
        // The same id is returned whatever category is asked for.
        return Ret_GetSDKIdRet("TapDBGASDKInfo");
    }

    @Override
    void Receive_LogUserData(String userId, String gender, int age, String version) {

    }

    @Override
    void Receive_StartSession(String userId) {
        // Starting a session only sets the TapDB user; EndSession has no matching TapDB call.
        CISApplication.LogD(TAG, "setUser: " + userId);
        TapDB.setUser(userId);
    }

    @Override
    void Receive_EndSession(String userId) {

    }

    /**
     * Each of the four keys is applied on its own and only when present; name, server and host
     * must also be strings to be applied.
     */
    @Override
    void Receive_RegistSuperProperty(HashMap data) {
        if (data == null) {
            return;
        }

        // name, level, server, host
        if (data.get("name") != null && data.get("name") instanceof String) {
            String name = (String) data.get("name");
            CISApplication.LogD(TAG, "setName: " + name);
            TapDB.setName(name);
        }

        if (data.get("level") != null) {
            // The cast unboxes through Integer, so a level stored as any other number type throws
            // ClassCastException. processMessage catches and logs it, and server and host are then
            // not applied.
            int level = (int) data.get("level");
            CISApplication.LogD(TAG, "setLevel: " + level);
            TapDB.setLevel(level);
        }

        if (data.get("server") != null && data.get("server") instanceof String) {
            String server = (String) data.get("server");
            CISApplication.LogD(TAG, "setServer: " + server);
            TapDB.setServer(server);
        }

        if (data.get("host") != null && data.get("host") instanceof String) {
            String host = (String) data.get("host");
            CISApplication.LogD(TAG, "setHost: " + host);
            TapDB.setHost(host);
        }
    }

    @Override
    void Receive_UnregisterSuperProperty(String[] keys) {

    }
}
