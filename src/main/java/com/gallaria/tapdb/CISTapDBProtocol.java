/*
 * Decodes dispatcher messages into typed calls. processMessage maps a command string to one of the
 * abstract Receive_ methods and reads each argument from a named message property, so subclasses
 * only ever see typed parameters. processMessageCall serves the single request-reply command,
 * GetSDKId, and hands its result message back to the dispatcher; Ret_GetSDKIdRet builds that
 * reply. Both entry points are final, which keeps the command names and property keys fixed in
 * this one class.
 */
package com.gallaria.tapdb;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISTapDBProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Used as the sender protocol of the reply messages built by Ret_GetSDKIdRet.
     */
    public static String PROTOCOL = "com.gallaria.tapdb";
    public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";

    public void Log(String str) {
        Log.d("CISTapDB", str);
    }

    // callback to handle received function
    @Override
    public final void processMessage(String command, CISApiDispatcher.CISApiMessage msg) {
        // Commands not listed fall through the switch and are dropped without any log. Any
        // exception from reading a property or from a Receive_ handler is caught below and logged
        // under the message's protocol tag, so a failing command does not propagate back to the
        // caller.
        try {
            switch (command) {
                case "SDKInit": {
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogTransection": {
                    Receive_LogTransection(msg.getPropertyString("item"),
                            msg.getPropertyString("transId"),
                            msg.getPropertyString("sku"),
                            msg.getPropertyDouble("price"),
                            msg.getPropertyString("currencyCode"),
                            msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogEvent": {
                    Receive_LogEvent(msg.getPropertyString("name"),
                            msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogException": {
                    Receive_LogException(msg.getPropertyString("desc"),
                            msg.getPropertyBool("isFatal"),
                            msg.getPropertyString("exceptType"),
                            msg.getPropertyString("stackTrace"),
                            msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogSpecialEvent": {
                    // The integer property is converted to the enum before the handler runs, so
                    // the handler gets the enum value rather than the raw number.
                    Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")),
                            msg.getProperty("data", HashMap.class));
                    break;
                }
                case "LogUserData": {
                    Receive_LogUserData(msg.getPropertyString("userId"),
                            msg.getPropertyString("gender"),
                            msg.getPropertyInt("age"),
                            msg.getPropertyString("version"));
                    break;
                }
                case "StartSession": {
                    Receive_StartSession(msg.getPropertyString("userId"));
                    break;
                }
                case "EndSession": {
                    Receive_EndSession(msg.getPropertyString("userId"));
                    break;
                }
                case "RegistSuperProperty": {
                    Receive_RegistSuperProperty(msg.getProperty("data", HashMap.class));
                    break;
                }
                case "UnregisterSuperProperty": {
                    Receive_UnregisterSuperProperty(
                            msg.getProperty("keys", String[].class));
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(msg.Protocol, "ProcessMsg - " + command + "\n " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Unlike processMessage, this path returns the handler's reply message. It returns null for
     * any other command or when an exception is caught.
     */
    @Override
    public final CISApiDispatcher.CISApiMessage processMessageCall(String command, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (command) {
                case "GetSDKId": {
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                }
            }
        } catch (Exception ex) {
            Log.e(msg.Protocol, "ProcessMsg - " + command + "\n " + ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * With a null id the reply message is still created and returned, but it carries no "id"
     * property.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id) {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if (id != null) {
            msg.putProperty("id", id);
        }
        return msg;
    }

    /**
     * Each hook below runs synchronously inside processMessage or processMessageCall, so an
     * exception it throws is caught and logged there.
     */
    abstract void Receive_SDKInit(HashMap data);

    abstract void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data);

    abstract void Receive_LogEvent(String name, HashMap data);

    abstract void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data);

    abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap data);

    abstract void Receive_LogUserData(String userId, String gender, int age, String version);

    abstract void Receive_StartSession(String userId);

    abstract void Receive_EndSession(String userId);

    abstract void Receive_RegistSuperProperty(HashMap data);

    abstract void Receive_UnregisterSuperProperty(String[] keys);

    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory cate);
}
