/*
 * Connects the engine's login and real-name messages to a module's handler, and builds the
 * messages that go back. RegisterProtocol wraps the handler in a Decoder and registers it with
 * CISApiDispatcher under the module's protocol name. ProtocolDecoder's processMessage leads to
 * decode, for one-way messages. Its processMessageCall leads to decodeCall, for calls whose
 * returned message is the reply. Call replies are Ret_ messages named "ret" that the handler
 * returns, while later results go out through the Send_ methods. Real-name messages reach the
 * handler only when it also implements IRealNameExtProtocol.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines;

import java.util.HashMap;

/**
 * Login and real-name services. A handler registers under its module's protocol; what it sends to
 * the engine goes out under PROTOCOL.
 */
public class LoginProtocol {
    /**
     * Protocol name on every message the Send_ and Ret_ methods build; incoming messages come in
     * under whatever name RegisterProtocol was given.
     */
    public static final String PROTOCOL = "com.gallaria.login";

    public enum LoginSDKEnum {
        TapTapLoginSDKInfo,
        TapTapSDKLoginSDKInfo
    }

    /**
     * getValue gives the explicit code rather than the ordinal: SDK_AUTH_FAILED is 2, though its
     * ordinal is 1.
     */
    public enum CISLoginRetCode {
        SDK_USER_CANCEL(1),
        SDK_AUTH_FAILED(2);

        private final int value;

        CISLoginRetCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * User data carried inside the APIResult of both Send_LoginRequestResult and
     * Ret_GetLoginUserDataRet.
     */
    public static class CISLoginUserData {
        public String userid;
        public String token;
        public HashMap extra;
        public String ptype;
    }

    public static class RealNameUserInfo {
        public String userid;
        public int age;
        public boolean isVerified;
        public boolean isAdult;
    }

    /**
     * Payload of Send_AntiAddictionMessage; sdk tags it with a LoginSDKEnum value.
     */
    public static class CISAntiAddictionMsg {
        public LoginSDKEnum sdk;
        public HashMap extra;
    }

    /** A module whose SDKInit comes through another protocol (CISTapTapSDK's 2-argument one) keeps the default. */
    public interface ILoginProtocol {
        default void Receive_SDKInit(HashMap data) {
        }

        /**
         * Answered through decodeCall: the message returned, for example one from Ret_GetSDKIdRet,
         * is the reply.
         */
        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        /**
         * Has no return value, so the outcome has to be sent later with Send_LoginRequestResult.
         */
        void Receive_LoginRequest(HashMap data);

        void Receive_Logout();

        default void Receive_ClearSession() {
        }

        /**
         * The default null becomes decodeCall's reply; a module that keeps login data overrides it
         * and answers with Ret_GetLoginUserDataRet.
         */
        default CISApiMessage Receive_GetLoginUserData() {
            return null;
        }
    }

    /**
     * A second interface on the same handler object: Decoder casts its ILoginProtocol to this type
     * for the three real-name messages, since RegisterProtocol takes only ILoginProtocol.
     */
    public interface IRealNameExtProtocol {
        void Receive_GetRealNameUserInfo();

        void Receive_RequestRealNameVerify();

        void Receive_AntiAddictionConfirm(HashMap data);
    }

    public static void RegisterProtocol(String protocol, ILoginProtocol handler) {
        CISApiDispatcher.RegistReceiver(protocol, new Decoder(handler));
    }

    private static class Decoder extends ProtocolDecoder<ILoginProtocol> {
        Decoder(ILoginProtocol handler) {
            super(handler);
        }

        @Override
        void decode(String name, CISApiMessage msg) {
            // Unknown names fall to default and are dropped without an answer; any exception from
            // a handler or a cast is caught and logged by processMessage.
            switch (name) {
                case "SDKInit":
                    m_handler.Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                case "LoginRequest":
                    m_handler.Receive_LoginRequest(msg.getProperty("data", HashMap.class));
                    break;
                case "Logout":
                    m_handler.Receive_Logout();
                    break;
                case "ClearSession":
                    m_handler.Receive_ClearSession();
                    break;
                // A handler without IRealNameExtProtocol throws ClassCastException here;
                // processMessage logs it, and the message gets no answer.
                case "GetRealNameUserInfo":
                    ((IRealNameExtProtocol) m_handler).Receive_GetRealNameUserInfo();
                    break;
                case "RequestRealNameVerify":
                    ((IRealNameExtProtocol) m_handler).Receive_RequestRealNameVerify();
                    break;
                case "AntiAddictionConfirm":
                    ((IRealNameExtProtocol) m_handler).Receive_AntiAddictionConfirm(msg.getProperty("data", HashMap.class));
                    break;
                default:
                    break;
            }
        }

        @Override
        CISApiMessage decodeCall(String name, CISApiMessage msg) {
            // Only GetSDKId and GetLoginUserData are calls; any other name returns null, as a
            // handler failure does in processMessageCall.
            switch (name) {
                case "GetSDKId":
                    // category arrives as an integer property and is mapped to ProtocolCategory
                    // before the handler sees it.
                    return m_handler.Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                case "GetLoginUserData":
                    return m_handler.Receive_GetLoginUserData();
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * ProtocolMessages leaves out sdkId and extra when they are null.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        ProtocolMessages.SendSDKInitResult(PROTOCOL, sdkId, success, extra);
    }

    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        return ProtocolMessages.SDKIdRet(PROTOCOL, id);
    }

    /**
     * Sent as its own message because LoginRequest is one-way; the whole APIResult goes under
     * "result".
     */
    public static void Send_LoginRequestResult(APIResult<CISLoginUserData> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "LoginRequestResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    public static CISApiMessage Ret_GetLoginUserDataRet(APIResult<CISLoginUserData> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /**
     * GetRealNameUserInfo is one-way, so its answer is sent rather than returned.
     */
    public static void Send_GetRealNameUserInfoResult(APIResult<RealNameUserInfo> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "GetRealNameUserInfoResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Unlike the result messages, this payload goes under the property "msg".
     */
    public static void Send_AntiAddictionMessage(CISAntiAddictionMsg antiMsg) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "AntiAddictionMessage");
        msg.putProperty("msg", antiMsg);
        CISApiDispatcher.SendMessage(msg);
    }
}
