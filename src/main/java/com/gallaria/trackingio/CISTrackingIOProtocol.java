/*
 * Routes string commands from the CIS API dispatcher to abstract Receive_ hooks that a concrete
 * tracking subclass implements. processMessage reads each known command's properties from the
 * message as typed arguments and calls the matching hook. It then passes the command to
 * Dispatch_Message, which does nothing here, so a subclass can override it to react to further
 * commands. processMessageCall answers the one synchronous query, GetSDKId, and forwards every
 * other command to Dispatch_MessageCall, which returns null unless overridden. Exceptions on
 * either path are logged under the message's protocol name and not rethrown.
 */
package com.gallaria.trackingio;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

abstract class CISTrackingIOProtocol implements CISApiDispatcher.CISApiProtocol {

    /**
     * Not final, so it can be reassigned at run time; Ret_GetSDKIdRet labels its reply with
     * whatever value this holds when it is called.
     */
    public static String PROTOCOL = "com.gallaria.trackingio";
    public static final String PROTOCOL_ANALYTICS = "com.gallaria.analytics";

    /**
     * Debug output under the fixed tag CISTrackingIO, separate from the error logs below, which
     * use the message's protocol as their tag.
     */
    public void Log(String msg)
    {
        Log.d("CISTrackingIO", msg);
    }
    @Override
    public  void processMessage(String cmd, CISApiDispatcher.CISApiMessage msg) {
        try
        {
            // A null cmd makes this switch throw a NullPointerException, which the catch below
            // logs. An unknown command matches no case and reaches Dispatch_Message without any
            // hook being called.
            switch(cmd)
            {
                case "SDKInit":
                    // The category arrives as an integer and is turned into the enum through
                    // Defines.ProtocolCategory.fromInteger.
                    Receive_SDKInit(msg.getProperty("data", HashMap.class), Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                case "LogEvent":
                    Receive_LogEvent(msg.getPropertyString("name"),msg.getProperty("data", HashMap.class));
                    break;
                case "LogTransection":
                    Receive_LogTransection(msg.getPropertyString("item"),msg.getPropertyString("transId"),msg.getPropertyString("sku"),msg.getPropertyDouble("price"),msg.getPropertyString("currencyCode"),msg.getProperty("data", HashMap.class));
                    break;
                case "LogException":
                    Receive_LogException(msg.getPropertyString("desc"),
                                         msg.getPropertyBool("isFatal"),
                                         msg.getPropertyString("exceptType"),
                                         msg.getPropertyString("stackTrace"),
                                                msg.getProperty("data",HashMap.class)
                                         );
                    break;
                case "LogSpecialEvent":
                    // The event type likewise arrives as an integer and is mapped by
                    // Defines.AnalyticsSpecialEvent.fromInteger.
                    Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")),msg.getProperty("data",HashMap.class));
                    break;
                case "LogUserData":
                    Receive_LogUserData(msg.getPropertyString("userId"),msg.getPropertyString("gender"),msg.getPropertyInt("age"),msg.getPropertyString("version"));
                    break;
                case "RegisterAccount":
                    Receive_RegisterAccount(msg.getPropertyString("userId"));
                    break;
                case "StartSession":
                    Receive_StartSession(msg.getPropertyString("userId"));
                    break;
                case "EndSession":
                    Receive_EndSession(msg.getPropertyString("userId"));
                    break;
                case "RegistSuperProperty":
                    Receive_RegistSuperProperty(msg.getProperty("data",HashMap.class));
                    break;
                case "UnregisterSuperProperty":
                    Receive_UnregisterSuperProperty(msg.getProperty("keys",String[].class));
                    break;
            }
            // Runs after known commands as well as unknown ones, so an override also sees commands
            // a hook has already handled. Its boolean result is ignored.
            Dispatch_Message(cmd,msg);
        }
        catch (Exception e)
        {
            // When a property lookup or a hook throws, control jumps here and Dispatch_Message is
            // skipped for that command.
            Log.e(msg.Protocol, "ProcessMsg - " + cmd + "\n " + e);
            e.printStackTrace();
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String cmd, CISApiDispatcher.CISApiMessage msg)
    {
        try {
            switch (cmd){
                case "GetSDKId":
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                default:
                    return Dispatch_MessageCall(cmd,msg);
            }
        }
        catch (Exception e)
        {
            Log.e(msg.Protocol, "ProcessMsg - " + cmd + "\n " + e);
            e.printStackTrace();
            // A failed call returns null, which the caller cannot tell apart from a command that
            // Dispatch_MessageCall left unhandled.
            return null;
        }
    }

    abstract void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);
    abstract void Receive_LogEvent(String Name, HashMap data);
    abstract void Receive_LogTransection(String ItemName, String TransID, String ItemID, double Price, String Currency,HashMap data);
    abstract void Receive_LogException(String Desc, boolean isFatal, String ExceptType, String StackTrace, HashMap data);
    abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent event, HashMap data);
    abstract void Receive_LogUserData(String userId,String gender,int age ,String version);

    abstract void Receive_RegisterAccount(String ID);
    abstract void Receive_StartSession(String account);
    abstract void Receive_EndSession(String account);
    /**
     * An implementation can build its reply with Ret_GetSDKIdRet.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
    abstract void Receive_RegistSuperProperty(HashMap data);
    abstract void Receive_UnregisterSuperProperty(String[] ids);

    /**
     * Builds a reply message with the command "ret". A null id leaves out the "id" property
     * entirely, so readers of the reply must allow for it to be missing.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(id != null)
            message.putProperty("id", id);
        return message;
    }

    /**
     * Extension hook called after every processMessage command. It returns false and does nothing
     * unless a subclass overrides it.
     */
    public boolean Dispatch_Message(String msg,CISApiDispatcher.CISApiMessage message) {
        return false;
    }

    public CISApiDispatcher.CISApiMessage Dispatch_MessageCall(String msg,CISApiDispatcher.CISApiMessage message){
        return null;
    }
}
