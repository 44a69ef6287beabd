/*
 * Connects the engine's phone-verification messages to a module's handler, and builds what goes
 * back. RegisterProtocol wraps the handler in a Decoder registered with CISApiDispatcher under the
 * module's protocol. One-way messages go through decode, and calls go through decodeCall, whose
 * returned message is the reply. No ISMSProtocol method has a default, so a handler implements all
 * six, and its SDKInit also gets the ProtocolCategory. Later results go out through the Send_
 * methods, and call replies are Ret_ messages named "ret".
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.Defines;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Phone number verification (SMS codes, carrier verification). A handler registers under its
 * module's protocol; what it sends to the engine goes out under PROTOCOL. Enums travel as their names.
 */
public class SMSProtocol {
    public static final String PROTOCOL = "com.gallaria.sms";

    public enum SMSSDKEnum {
        MobSMSSDKInfo
    }

    public enum CISSMSVerifyType {
        SMS,
        PhoneNumber
    }

    /**
     * getValue gives the explicit number. It matches the ordinal for all four;
     * ER_SMS_FREQUENCY_LIMIT, for example, is 2 both ways. Only getValue stays fixed if the order
     * changes.
     */
    public enum CISSMSRetCode {
        SUCCESS(0),
        ER_SMS_SEND_FAIL(1),
        ER_SMS_FREQUENCY_LIMIT(2),
        ER_SMS_INVALID_PHONE_NUMBER(3);

        private final int value;

        CISSMSRetCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The outcome of a verification request: how it was verified, by whom, and for which number. */
    public static class CISSMSVerificationResult {
        /**
         * CISMobSecVerify sets this in both success and error results, so a failure also carries a
         * code in the payload.
         */
        public CISSMSRetCode errcode;
        public CISSMSVerifyType usedType;
        public String provider;
        public String phone;
        public String zone;
    }

    /** The outcome of a phone number preverification. */
    public static class CISSMS_PreVerificationResult {
        public CISSMSRetCode errcode;
    }

    public interface ISMSProtocol {
        /**
         * Takes the category with the data, unlike LoginProtocol's one-argument SDKInit.
         */
        void Receive_SDKInit(HashMap data, Defines.ProtocolCategory category);

        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        /**
         * A call: the returned message is the reply, for example one built by
         * Ret_GetSupportedVerifyTypeRet.
         */
        CISApiMessage Receive_GetSupportedVerifyType();

        void Receive_RefreshSMSCountryCode();

        /**
         * Each argument is read by decode from the message property of the same name.
         */
        void Receive_RequestVerification(CISSMSVerifyType verifyType, String zone, String phoneOrCode, String tempId, HashMap params);

        void Receive_RequestPNVPreverification();
    }

    public static void RegisterProtocol(String protocol, ISMSProtocol handler) {
        CISApiDispatcher.RegistReceiver(protocol, new Decoder(handler));
    }

    private static class Decoder extends ProtocolDecoder<ISMSProtocol> {
        Decoder(ISMSProtocol handler) {
            super(handler);
        }

        @Override
        void decode(String name, CISApiMessage msg) {
            // Unknown names fall to default and are ignored; handler exceptions are caught and
            // logged by processMessage, so nothing goes back for them.
            switch (name) {
                case "SDKInit":
                    m_handler.Receive_SDKInit(msg.getProperty("data", HashMap.class),
                            Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                    break;
                case "RefreshSMSCountryCode":
                    m_handler.Receive_RefreshSMSCountryCode();
                    break;
                case "RequestVerification":
                    // getProperty turns verifyType into CISSMSVerifyType; since enums travel by
                    // name, the engine sends SMS or PhoneNumber.
                    m_handler.Receive_RequestVerification(msg.getProperty("verifyType", CISSMSVerifyType.class),
                            msg.getPropertyString("zone"), msg.getPropertyString("phoneOrCode"),
                            msg.getPropertyString("tempId"), msg.getProperty("params", HashMap.class));
                    break;
                case "RequestPNVPreverification":
                    m_handler.Receive_RequestPNVPreverification();
                    break;
                default:
                    break;
            }
        }

        @Override
        CISApiMessage decodeCall(String name, CISApiMessage msg) {
            // GetSDKId and GetSupportedVerifyType are the only calls; any other name answers null.
            switch (name) {
                case "GetSDKId":
                    return m_handler.Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                case "GetSupportedVerifyType":
                    return m_handler.Receive_GetSupportedVerifyType();
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Delegates to ProtocolMessages so the message has the same shape as the other protocols'
     * SDKInitResult, under this PROTOCOL.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        ProtocolMessages.SendSDKInitResult(PROTOCOL, sdkId, success, extra);
    }

    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        return ProtocolMessages.SDKIdRet(PROTOCOL, id);
    }

    /**
     * types is put even when null, unlike the null checks in ProtocolMessages.
     */
    public static CISApiMessage Ret_GetSupportedVerifyTypeRet(ArrayList<CISSMSVerifyType> types) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("types", types);
        return msg;
    }

    /**
     * The country list is a raw ArrayList, put under "countries" as the module built it.
     */
    public static void Send_RefreshSMSCountryCodeResult(ArrayList countries) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "RefreshSMSCountryCodeResult");
        msg.putProperty("countries", countries);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * RequestVerification is one-way, so its result is sent as its own message rather than
     * returned.
     */
    public static void Send_RequestVerificationResult(APIResult<CISSMSVerificationResult> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "RequestVerificationResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * RequestPNVPreverification is one-way; its result goes out here under "result".
     */
    public static void Send_PNVPreVerificationResult(APIResult<CISSMS_PreVerificationResult> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "PNVPreVerificationResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }
}
