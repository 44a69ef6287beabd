/*
 * Connects dispatcher messages on the lebian protocol to the LebianSdk update query. onCreate
 * registers this instance and keeps the Application, and onActivityCreated keeps the latest
 * Activity, whose UI thread runs the query. The base class's processMessage calls
 * Receive_QueryUpdate, and the SDK callback's code goes back out as a QueryUpdateRet message.
 */
package com.gallaria.lebian;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.ICIScustomSDK;
import com.excelliance.lbsdk.IQueryUpdateCallback;
import com.excelliance.lbsdk.LebianSdk;

public class CISLebian extends CISLebianProtocol implements ICIScustomSDK {
    private Application m_app;
    private Activity m_activity;

    private final String TAG = "CISLebian";

    @Override
    public void onCreate(Application app)
    {
        // From here on, dispatcher messages for the com.gallaria.lebian protocol are routed to this
        // instance.
        CISApiDispatcher.RegistReceiver(CISLebianProtocol.PROTOCOL, this);
        m_app = app;
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Each created activity replaces the previous one. Receive_QueryUpdate needs one to have
        // been stored first; otherwise it dereferences null, and processMessage catches and logs
        // the exception.
        m_activity = activity;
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
    void Receive_QueryUpdate(String tag) {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LebianSdk.queryUpdate(m_app, new IQueryUpdateCallback() {
                    @Override
                    public void onUpdateResult(int i) {
                        Log.d(TAG,"Update Result: "+CISLebianProtocol.QueryUpdateResult.fromInteger(i));
                        // fromInteger returns null for codes outside 1..4 and -1..-3, so such a
                        // code is still sent as Success, with a null value.
                        APIResult<QueryUpdateResult> result = APIResult.Success(QueryUpdateResult.fromInteger(i));
                        Send_QueryUpdateRet(result);
                    }
                }, tag);
            }
        });
    }
}
