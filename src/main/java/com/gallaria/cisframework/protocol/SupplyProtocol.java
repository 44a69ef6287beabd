/*
 * Connects the engine's supplementary-service messages, for web view, location, forum and
 * community, to one module handler, and builds what goes back. RegisterProtocol takes the base
 * ISupplyProtocol, and Decoder casts it to a sub-interface for each service's messages. A handler
 * therefore acts only on messages of the interfaces it implements. For other names the cast throws
 * ClassCastException, which processMessage and processMessageCall log before dropping the message.
 * Calls are answered with Ret_ messages named "ret", and location results go out later through
 * Send_Location_RequestLocationRet.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * Supplementary services (web view, location, TapTap forum and community). A handler registers under
 * its module's protocol; what it sends to the engine goes out under PROTOCOL.
 */
public class SupplyProtocol {
    /**
     * Protocol name on every outgoing message; handlers receive under the name given to
     * RegisterProtocol.
     */
    public static final String PROTOCOL = "com.gallaria.supply";

    public enum SupplementarySDKEnum {
        WebViewSupplementarySDKInfo,
        LocationSupplementarySDKInfo,
        TapTapForumSupplementarySDKInfo,
        TapTapSDKMomentSupplementarySDKInfo
    }

    /**
     * Sent by name with the country code, both in the telephony call reply and in the later
     * location result.
     */
    public enum LocationQueryStatus {
        Success,
        Failed,
        PermissionRequired
    }

    /**
     * Base of every service interface: SDKInit with category and GetSDKId are the only messages
     * each handler must take.
     */
    public interface ISupplyProtocol {
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);
    }

    /**
     * WebView_IsSupported is a call answered through decodeCall; open, hide and show are one-way.
     */
    public interface ISupplyWebViewProtocol extends ISupplyProtocol {
        void Receive_WebView_Open(String url, boolean concurrent);

        void Receive_WebView_Hide();

        void Receive_WebView_Show();

        CISApiMessage Receive_WebView_IsSupported();
    }

    /**
     * InitLocation and GetTelephonyCountryCode answer at once; RequestLocation answers later
     * through Send_Location_RequestLocationRet.
     */
    public interface ISupplyLocationProtocol extends ISupplyProtocol {
        CISApiMessage Receive_Location_InitLocation();

        void Receive_Location_RequestLocation();

        CISApiMessage Receive_Location_GetTelephonyCountryCode();
    }

    public interface ISupplyTapTapForumProtocol extends ISupplyProtocol {
        /**
         * orientation is the integer read from the message property of the same name.
         */
        void Receive_TapTapForum_OpenTapTapForum(int orientation);
    }

    public interface ISupplyGameCommunityProtocol extends ISupplyProtocol {
        void Receive_GameCommunityOpen();

        void Receive_GameCommunityClose();

        void Receive_GameCommunityFetchNotification();
    }

    /**
     * Nothing checks the handler's sub-interfaces here; a missing one shows up only when a message
     * for that service arrives.
     */
    public static void RegisterProtocol(String protocol, ISupplyProtocol handler) {
        CISApiDispatcher.RegistReceiver(protocol, new Decoder(handler));
    }

    private static class Decoder extends ProtocolDecoder<ISupplyProtocol> {
        Decoder(ISupplyProtocol handler) {
            super(handler);
        }

        @Override
        void decode(String name, CISApiMessage msg) {
            // Unknown names are ignored; a name for a service the handler lacks fails its cast and
            // is logged by processMessage.
            switch (name) {
                case "SDKInit":
                    m_handler.Receive_SDKInit(msg.getProperty("data", HashMap.class),
                            Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                // url is read as a string and concurrent as a boolean, both from properties of the
                // same names.
                case "WebView_Open":
                    ((ISupplyWebViewProtocol) m_handler).Receive_WebView_Open(msg.getPropertyString("url"),
                            msg.getPropertyBool("concurrent"));
                    break;
                case "WebView_Hide":
                    ((ISupplyWebViewProtocol) m_handler).Receive_WebView_Hide();
                    break;
                case "WebView_Show":
                    ((ISupplyWebViewProtocol) m_handler).Receive_WebView_Show();
                    break;
                case "Location_RequestLocation":
                    ((ISupplyLocationProtocol) m_handler).Receive_Location_RequestLocation();
                    break;
                // The same cast rule applies: only an ISupplyTapTapForumProtocol handler acts on
                // this message.
                case "TapTapForum_OpenTapTapForum":
                    ((ISupplyTapTapForumProtocol) m_handler).Receive_TapTapForum_OpenTapTapForum(msg.getPropertyInt("orientation"));
                    break;
                case "GameCommunityOpen":
                    ((ISupplyGameCommunityProtocol) m_handler).Receive_GameCommunityOpen();
                    break;
                case "GameCommunityClose":
                    ((ISupplyGameCommunityProtocol) m_handler).Receive_GameCommunityClose();
                    break;
                case "GameCommunityFetchNotification":
                    ((ISupplyGameCommunityProtocol) m_handler).Receive_GameCommunityFetchNotification();
                    break;
                default:
                    break;
            }
        }

        @Override
        CISApiMessage decodeCall(String name, CISApiMessage msg) {
            // Four calls; any other name answers null, and so does a name whose cast fails,
            // through processMessageCall.
            switch (name) {
                case "GetSDKId":
                    return m_handler.Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                case "WebView_IsSupported":
                    return ((ISupplyWebViewProtocol) m_handler).Receive_WebView_IsSupported();
                case "Location_InitLocation":
                    return ((ISupplyLocationProtocol) m_handler).Receive_Location_InitLocation();
                case "Location_GetTelephonyCountryCode":
                    return ((ISupplyLocationProtocol) m_handler).Receive_Location_GetTelephonyCountryCode();
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Delegates to ProtocolMessages for the shared SDKInitResult shape under this PROTOCOL.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        ProtocolMessages.SendSDKInitResult(PROTOCOL, sdkId, success, extra);
    }

    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        return ProtocolMessages.SDKIdRet(PROTOCOL, id);
    }

    /**
     * Reply to the WebView_IsSupported call.
     */
    public static CISApiMessage Ret_WebView_IsSupportedRet(boolean isSupported) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("isSupported", isSupported);
        return msg;
    }

    /**
     * Reply to Location_InitLocation, carrying only the success flag.
     */
    public static CISApiMessage Ret_Location_InitLocationRet(boolean success) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("success", success);
        return msg;
    }

    /**
     * Sent rather than returned because RequestLocation is one-way; every field is put, null or
     * not, with the coordinates as doubles.
     */
    public static void Send_Location_RequestLocationRet(LocationQueryStatus status, String countryCode, String city,
                                                        String district, double longitude, double latitude) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "Location_RequestLocationRet");
        msg.putProperty("status", status);
        msg.putProperty("countryCode", countryCode);
        msg.putProperty("city", city);
        msg.putProperty("district", district);
        msg.putProperty("longitude", longitude);
        msg.putProperty("latitude", latitude);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Reply to Location_GetTelephonyCountryCode; countryCode is put even when null.
     */
    public static CISApiMessage Ret_Location_GetTelephonyCountryCodeRet(LocationQueryStatus status, String countryCode) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("status", status);
        msg.putProperty("countryCode", countryCode);
        return msg;
    }
}
