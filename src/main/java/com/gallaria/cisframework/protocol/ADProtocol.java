/*
 * Connects ad modules to the engine's reward-video messages. RegisterProtocol wraps a handler in a
 * Decoder and registers it with the dispatcher under the module's own protocol. Named engine
 * messages with JSON properties are then turned into typed handler calls. Answers to calls are
 * built as "ret" messages and events are sent to the engine, both under PROTOCOL, with results
 * carried as serialized APIResult objects.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Ads (reward videos). A handler registers under its module's protocol; what it sends to the engine
 * goes out under PROTOCOL. A handler that is also an ISDKConfigProtocol answers GetSDKConfig and
 * SetSDKConfig.
 */
public class ADProtocol {
    public static final String PROTOCOL = "com.gallaria.ad";

    /** The step of an ad that a result is about. */
    public enum CISAdResultPhase {
        Load,
        Show,
        Finish
    }

    /** What the engine learns of an ad: its placement, the module that served it and the ad network behind it. */
    public static class CISAdResultData {
        /**
         * Fields left null are dropped from the JSON, since the dispatcher's Gson does not
         * serialize nulls.
         */
        public CISAdResultPhase phase;
        public String pid;
        public String sdkid;
        public String protocol;
        public String provider;
        public String nappid;
        public String npid;
        public String network;
    }

    /** The placement that a show request is about and the module that handles it. */
    public static class CISAdShowReqData {
        public String pid;
        public String protocol;
    }

    public interface IADProtocol {
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        void Receive_InitPlacements(String[] placements);

        void Receive_LoadVideoAd(String placement);

        CISApiMessage Receive_IsVideoAdReady(String placement);

        CISApiMessage Receive_ShowVideoAd(String placement);
    }

    /** The SDK's own settings, by key; values travel as strings. */
    public interface ISDKConfigProtocol {
        CISApiMessage Receive_GetSDKConfig(String key);

        void Receive_SetSDKConfig(HashMap<String, String> values);
    }

    /**
     * Several handlers may register under one protocol; the dispatcher gives one-way messages to
     * each of them and a call to the first that returns a non-null reply.
     */
    public static void RegisterProtocol(String protocol, IADProtocol handler) {
        CISApiDispatcher.RegistReceiver(protocol, new Decoder(handler));
    }

    private static class Decoder extends ProtocolDecoder<IADProtocol> {
        Decoder(IADProtocol handler) {
            super(handler);
        }

        @Override
        void decode(String name, CISApiMessage msg) {
            // Unknown names fall through to default and are ignored.
            switch (name) {
                case "SDKInit":
                    // A missing "category" reads as 0 and so maps to Social, while a value
                    // matching no category, such as 9, gives null. A missing "data" arrives as
                    // null, and numbers inside it become Integer, Long or Double by the
                    // dispatcher's number strategy: 3 gives Integer 3 and 2.5 gives Double 2.5.
                    m_handler.Receive_SDKInit(msg.getProperty("data", HashMap.class),
                            Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                case "InitPlacements":
                    m_handler.Receive_InitPlacements(msg.getProperty("placements", String[].class));
                    break;
                case "LoadVideoAd":
                    m_handler.Receive_LoadVideoAd(msg.getPropertyString("placement"));
                    break;
                // Only a handler that also implements ISDKConfigProtocol can take this message;
                // for any other handler the cast throws ClassCastException. The TypeToken keeps
                // the value type as String.
                case "SetSDKConfig":
                    ((ISDKConfigProtocol) m_handler).Receive_SetSDKConfig((HashMap<String, String>) msg.getProperty("values",
                            new TypeToken<HashMap<String, String>>() { }.getType()));
                    break;
                default:
                    break;
            }
        }

        @Override
        CISApiMessage decodeCall(String name, CISApiMessage msg) {
            switch (name) {
                case "GetSDKId":
                    return m_handler.Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                case "IsVideoAdReady":
                    return m_handler.Receive_IsVideoAdReady(msg.getPropertyString("placement"));
                case "ShowVideoAd":
                    return m_handler.Receive_ShowVideoAd(msg.getPropertyString("placement"));
                case "GetSDKConfig":
                    return ((ISDKConfigProtocol) m_handler).Receive_GetSDKConfig(msg.getPropertyString("key"));
                default:
                    break;
            }
            // A null return means this handler gives no reply, so the dispatcher tries the next
            // receiver or answers null.
            return null;
        }
    }

    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        ProtocolMessages.SendSDKInitResult(PROTOCOL, sdkId, success, extra);
    }

    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        return ProtocolMessages.SDKIdRet(PROTOCOL, id);
    }

    public static CISApiMessage Ret_IsVideoAdReadyRet(boolean isReady) {
        // Named "ret": the dispatcher copies the call's MessageId onto the reply, which is how the
        // engine matches it to its request.
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("isReady", isReady);
        return msg;
    }

    public static CISApiMessage Ret_ShowVideoAdRet(APIResult<CISAdShowReqData> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /**
     * Load and finish take a whole APIResult so that a failure can be reported with its error,
     * whereas OnVideoAdShow always wraps its data as a success.
     */
    public static void Send_OnVideoAdLoad(APIResult<CISAdResultData> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnVideoAdLoad");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_OnVideoAdShow(CISAdResultData data) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnVideoAdShow");
        msg.putProperty("result", APIResult.Success(data));
        CISApiDispatcher.SendMessage(msg);
    }

    public static void Send_OnVideoAdFinish(APIResult<CISAdResultData> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "OnVideoAdFinish");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }
}
