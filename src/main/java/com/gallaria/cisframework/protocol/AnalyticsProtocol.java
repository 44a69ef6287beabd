/*
 * Connects analytics modules to the engine. RegisterProtocol registers a Decoder for the handler
 * under the module's own protocol. The Decoder maps each message name to one handler method,
 * reading that method's arguments from the message's properties, and the only call it answers is
 * GetSDKId. The reply is built with Ret_GetSDKIdRet under PROTOCOL.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * Analytics services (events, purchases, sessions, accounts). A handler registers under its module's
 * protocol; what it sends to the engine goes out under PROTOCOL.
 */
public class AnalyticsProtocol {
    /**
     * The protocol name put on messages this class builds for the engine, distinct from the module
     * protocol used for registration.
     */
    public static final String PROTOCOL = "com.gallaria.analytics";

    public interface IAnalyticsProtocol {
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        void Receive_LogEvent(String name, HashMap data);

        void Receive_LogTransection(String item, String transId, String sku, double price, String currencyCode, HashMap data);

        void Receive_LogUserData(String userId, String gender, int age, String version);

        void Receive_LogException(String desc, boolean isFatal, String exceptType, String stackTrace, HashMap data);

        void Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent event, HashMap data);

        void Receive_RegistSuperProperty(HashMap data);

        void Receive_UnregisterSuperProperty(String[] keys);

        void Receive_RegisterAccount(String userId);

        void Receive_StartSession(String userId);

        void Receive_EndSession(String userId);

        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
    }

    /**
     * Each registration adds one more receiver for that protocol, so registering the same handler
     * twice makes it get every message twice.
     */
    public static void RegisterProtocol(String protocol, IAnalyticsProtocol handler) {
        CISApiDispatcher.RegistReceiver(protocol, new Decoder(handler));
    }

    private static class Decoder extends ProtocolDecoder<IAnalyticsProtocol> {
        Decoder(IAnalyticsProtocol handler) {
            super(handler);
        }

        @Override
        void decode(String name, CISApiMessage msg) {
            // Missing properties turn into defaults rather than errors: strings and maps become
            // null, numbers become 0 and booleans become false; unknown names are ignored.
            switch (name) {
                case "SDKInit":
                    // As in the ad protocol, an absent category reads as 0 and maps to Social, and
                    // numbers inside the data map come back as Integer, Long or Double.
                    m_handler.Receive_SDKInit(msg.getProperty("data", HashMap.class),
                            Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                case "LogEvent":
                    m_handler.Receive_LogEvent(msg.getPropertyString("name"), msg.getProperty("data", HashMap.class));
                    break;
                case "LogTransection":
                    // Price is a double; when absent it reaches the handler as 0.0, which cannot
                    // be told apart from a real zero.
                    m_handler.Receive_LogTransection(msg.getPropertyString("item"), msg.getPropertyString("transId"),
                            msg.getPropertyString("sku"), msg.getPropertyDouble("price"),
                            msg.getPropertyString("currencyCode"), msg.getProperty("data", HashMap.class));
                    break;
                case "LogException":
                    // isFatal is false when it is absent or null.
                    m_handler.Receive_LogException(msg.getPropertyString("desc"), msg.getPropertyBool("isFatal"),
                            msg.getPropertyString("exceptType"), msg.getPropertyString("stackTrace"),
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogSpecialEvent":
                    // eventType 1 gives AdClick and a missing one reads as 0 and gives None; any
                    // other value gives null, so handlers must accept a null event.
                    m_handler.Receive_LogSpecialEvent(Defines.AnalyticsSpecialEvent.fromInteger(msg.getPropertyInt("eventType")),
                            msg.getProperty("data", HashMap.class));
                    break;
                case "LogUserData":
                    // A missing age arrives as 0.
                    m_handler.Receive_LogUserData(msg.getPropertyString("userId"), msg.getPropertyString("gender"),
                            msg.getPropertyInt("age"), msg.getPropertyString("version"));
                    break;
                case "RegisterAccount":
                    m_handler.Receive_RegisterAccount(msg.getPropertyString("userId"));
                    break;
                case "StartSession":
                    m_handler.Receive_StartSession(msg.getPropertyString("userId"));
                    break;
                case "EndSession":
                    m_handler.Receive_EndSession(msg.getPropertyString("userId"));
                    break;
                case "RegistSuperProperty":
                    m_handler.Receive_RegistSuperProperty(msg.getProperty("data", HashMap.class));
                    break;
                case "UnregisterSuperProperty":
                    // Keys arrive as a String array, or null when absent.
                    m_handler.Receive_UnregisterSuperProperty(msg.getProperty("keys", String[].class));
                    break;
                default:
                    break;
            }
        }

        @Override
        CISApiMessage decodeCall(String name, CISApiMessage msg) {
            // Only GetSDKId is answered; every other call gets null from this handler.
            if ("GetSDKId".equals(name)) {
                return m_handler.Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
            }
            return null;
        }
    }

    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        return ProtocolMessages.SDKIdRet(PROTOCOL, id);
    }
}
