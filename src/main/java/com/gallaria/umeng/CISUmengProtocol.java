/*
 * Turns each command the dispatcher delivers for the umeng protocol into a typed call on one of
 * the abstract Receive_ hooks, which a subclass implements. Before each call it reads the named
 * properties off the message and converts them to maps, strings, doubles, ints or enums.
 * processMessage handles the one-way commands. processMessageCall handles GetSDKId, the one
 * command that returns a reply. Both switch on the command name, ignore names they do not know,
 * and catch any exception thrown while reading properties or inside a hook, logging it instead of
 * letting it reach the dispatcher.
 */
package com.gallaria.umeng;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * Decodes the dispatcher's messages for PROTOCOL into the Receive_ hooks that CISUmeng implements.
 * One-way messages go through processMessage, calls through processMessageCall.
 */
abstract class CISUmengProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Protocol name the dispatcher uses to route messages to this receiver.
     */
    public static String PROTOCOL = "com.gallaria.umeng";

    /**
     * Debug logging under the fixed tag CISUmeng; the error logging in the two dispatch methods
     * tags by the incoming message's protocol instead.
     */
    public void Log(String str) {
        Log.d("CISUmeng", str);
    }

    @Override
    public final void processMessage(String command, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (command) {
                case "SDKInit":
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                case "LogEvent":
                    Receive_LogEvent(msg.getPropertyString("name"), msg.getProperty("data", HashMap.class));
                    break;
                case "LogTransection": {
                    // By meaning: the order is transId, the product the item, the pay source data.payment.
                    HashMap data = msg.getProperty("data", HashMap.class);
                    // payment is read only when a data map exists, so a message without data
                    // passes a null pay source instead of throwing. A payment that is not a string
                    // makes the cast throw, the catch below logs it, and the hook is not called.
                    Receive_LogTransection(msg.getPropertyString("transId"), msg.getPropertyString("item"),
                            msg.getPropertyString("currencyCode"), msg.getPropertyDouble("price"),
                            data == null ? null : (String) data.get("payment"), data);
                    break;
                }
                case "LogException":
                    // desc reaches the hook as exceptionName and exceptType as reason; only the
                    // argument order links them.
                    Receive_LogException(msg.getPropertyString("desc"), msg.getPropertyBool("isFatal"),
                            msg.getPropertyString("exceptType"), msg.getPropertyString("stackTrace"),
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogSpecialEvent":
                    // A missing eventType reads as 0, which is getPropertyInt's default as the
                    // dispatcher tests show, before it is converted to the enum.
                    Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")),
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogUserData":
                    Receive_LogUserData(msg.getPropertyString("userId"), msg.getPropertyString("gender"),
                            msg.getPropertyInt("age"), msg.getPropertyString("version"));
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
                    Receive_RegistSuperProperty(msg.getProperty("data", HashMap.class));
                    break;
                case "UnregisterSuperProperty":
                    Receive_UnregisterSuperProperty(msg.getProperty("keys", String[].class));
                    break;
                // Unknown commands are dropped without any log line.
                default:
                    break;
            }
        } catch (Exception ex) {
            // Logs under msg.Protocol, the incoming message's own protocol, and prints the stack
            // trace; the exception is not rethrown, so it never reaches the dispatcher.
            Log.e(msg.Protocol, "ProcessMsg - " + command + "\n " + ex);
            ex.printStackTrace();
        }
    }

    @Override
    public CISApiDispatcher.CISApiMessage processMessageCall(String command, CISApiDispatcher.CISApiMessage msg) {
        try {
            switch (command) {
                case "GetSDKId":
                    // The category arrives as an int and is converted to the enum; whatever
                    // message the hook builds is handed back as the reply.
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                default:
                    break;
            }
        } catch (Exception ex) {
            Log.e(msg.Protocol, "ProcessMsg - " + command + "\n " + ex);
            ex.printStackTrace();
        }
        // Null is returned for any other command and after a caught exception; the dispatcher
        // tests show that a null reply makes the call go on to the next receiver registered under
        // the protocol.
        return null;
    }

    abstract void Receive_SDKInit(HashMap extra);

    abstract void Receive_LogEvent(String eventId, HashMap eventMap);

    abstract void Receive_RegistSuperProperty(HashMap properties);

    abstract void Receive_UnregisterSuperProperty(String[] keys);

    abstract void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent eventType, HashMap property);

    /**
     * orderId is filled from the message's transId, productId from item, currencyType from
     * currencyCode and amount from price.
     */
    abstract void Receive_LogTransection(String orderId, String productId, String currencyType, double amount, String paySource, HashMap property);

    abstract void Receive_RegisterAccount(String account);

    abstract void Receive_LogException(String exceptionName, boolean fatalMark, String reason, String stackTrace, HashMap property);

    abstract void Receive_StartSession(String userId);

    abstract void Receive_EndSession(String userId);

    /**
     * Returning null means this receiver gives no answer to the call.
     */
    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolType);

    abstract void Receive_LogUserData(String userId, String gender, int age, String version);
}
