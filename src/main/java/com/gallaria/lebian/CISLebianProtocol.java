/*
 * Defines the message contract for the lebian protocol. Incoming dispatcher messages are routed by
 * name to abstract handlers, and replies go back as messages under the same protocol name. Only
 * "QueryUpdate" is handled, reading its "tag" property; other names and every synchronous call are
 * ignored. Exceptions thrown while handling are caught and logged, tagged with the message's
 * protocol.
 */
package com.gallaria.lebian;

import android.util.Log;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISApiDispatcher.CISApiProtocol;

abstract class CISLebianProtocol implements CISApiProtocol{
    public static String PROTOCOL = "com.gallaria.lebian";

    /**
     * Each constant carries the raw integer code of an update query, and fromInteger is the
     * reverse lookup.
     */
    public enum QueryUpdateResult {
        UnknownError(1),
        NoUpdates(2),
        HasNotForceUpdate(3),
        HasForceUpdate(4),
        SDKDisabled(-3),
        SDKIsNotReady(-2),
        RequestFailed(-1);

        private final int value;

        public int getValue() {
            return value;
        }

        QueryUpdateResult(int i) {
            value = i;
        }
        /**
         * Switches on the raw code directly. For example, -2 yields SDKIsNotReady, while 0 or 5
         * fall to default and yield null, so callers must allow a null result.
         */
        public static QueryUpdateResult fromInteger(int i){
            switch (i){
                case 1:
                    return UnknownError;
                case 2:
                    return NoUpdates;
                case 3:
                    return HasNotForceUpdate;
                case 4:
                    return HasForceUpdate;
                case -1:
                    return RequestFailed;
                case -2:
                    return SDKIsNotReady;
                case -3:
                    return SDKDisabled;
                default:
                    return null;
            }
        }
    }

    public void Log(String str){
        android.util.Log.d("CISLebian", str);
    }

    //CISApiProtocol

    @Override
    public final void processMessage(String s, CISApiMessage cisApiMessage) {
        try{
            switch (s){
                case "QueryUpdate":{
                    // The tag is forwarded unchanged to the subclass handler, which passes it on
                    // to the update query.
                    String tag = cisApiMessage.getPropertyString("tag");

                    Receive_QueryUpdate(tag);
                    break;
                }
                default:
                    break;
            }
        }catch (Exception e){
            // The handler runs synchronously inside this try, so exceptions from
            // Receive_QueryUpdate end here and are not passed on to the dispatcher.
            Log.e(cisApiMessage.Protocol, "ProcessMsg - "+ s + "\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public final CISApiMessage processMessageCall(String s, CISApiMessage cisApiMessage) {
        try{
            switch (s){
                default:
                    break;
            }
        }catch (Exception e){
            Log.e(cisApiMessage.Protocol, "ProcessMsg - "+ s + "\n " + e);
            e.printStackTrace();
        }
        // No synchronous calls are defined for this protocol, so every call returns null.
        return null;
    }


    public void Send_QueryUpdateRet(APIResult<QueryUpdateResult> result)
    {
        // The reply uses the name "QueryUpdateRet" under the same protocol, and the whole
        // APIResult is stored as its "result" property.
        CISApiMessage msg = CISApiMessage.create(CISLebianProtocol.PROTOCOL, "QueryUpdateRet");
        msg.putProperty("result", result);

        CISApiDispatcher.SendMessage(msg) ;
    }

    /**
     * Called synchronously from processMessage with the message's tag. CISLebian implements it and
     * moves the work onto an activity's UI thread.
     */
    abstract void Receive_QueryUpdate(
            String tag
    );
}
