/*
 * Connects the engine's sharing messages to a module's handler, builds what goes back, and wraps
 * the unit-test hooks for social modules. RegisterProtocol registers a Decoder for the handler
 * with CISApiDispatcher under the module's protocol. decode takes the one-way SDKInit and
 * ShareContent, and decodeCall takes the three queries, whose returned message is the reply. Share
 * outcomes go back later through Send_ShareContentResult. InitUnitTest sets up UNIT_TEST_ROOT, and
 * AwakeAction and TriggerAction name that root as the parent of each action.
 */
package com.gallaria.cisframework.protocol;

import com.gallaria.cisframework.APIError;
import com.gallaria.cisframework.APIResult;
import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApiDispatcher.CISApiMessage;
import com.gallaria.cisframework.CISUnitTest;
import com.gallaria.cisframework.Defines;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;

/**
 * Social services (sharing to WeChat, QQ, Weibo). A handler registers under its module's protocol;
 * what it sends to the engine goes out under PROTOCOL. Enums travel by name.
 */
public class SocialProtocol {
    public static final String PROTOCOL = "com.gallaria.social";
    // The parent of every social unit-test action.
    private static final String UNIT_TEST_ROOT = "Social";

    public enum SocialSDKEnum {
        WeChatSocialSDKInfo,
        QQSocialSDKInfo,
        WeiboSocialSDKInfo
    }

    public enum CISSocialType {
        WeChat,
        WeChatMoments,
        QQ,
        QZone,
        SinaWeibo
    }

    public enum CISShareType {
        Text,
        Image
    }

    /**
     * Codes start at 100: getValue gives 100 for Unknown and 104 for AppNotInstalled, whose
     * ordinals are 0 and 4.
     */
    public enum CISSocialRetCode {
        Unknown(100),
        Failed(101),
        Cancel(102),
        NotSupported(103),
        AppNotInstalled(104);

        private final int value;

        CISSocialRetCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What to share; extra holds per-SDK options (numbers as Double, e.g. "maxPhotoSize" in KB). */
    public static class CISShareContent {
        public String imagePath;
        public String text;
        public String site;
        public HashMap extra;
    }

    public interface ISocialProtocol {
        /**
         * Gets only the data map, without the category that SMSProtocol and SupplyProtocol pass.
         */
        void Receive_SDKInit(HashMap data);

        CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

        /**
         * content has already been built from JSON by Gson in decode.
         */
        void Receive_ShareContent(CISSocialType socialType, CISShareType shareType, CISShareContent content);

        /**
         * A call; the reply carries an APIResult of an array, as built by
         * Ret_GetSupportedShareTypesRet.
         */
        CISApiMessage Receive_GetSupportedShareTypes(CISSocialType socialType);

        CISApiMessage Receive_GetSupportedSocialTypes();
    }

    public static void RegisterProtocol(String protocol, ISocialProtocol handler) {
        CISApiDispatcher.RegistReceiver(protocol, new Decoder(handler));
    }

    private static class Decoder extends ProtocolDecoder<ISocialProtocol> {
        Decoder(ISocialProtocol handler) {
            super(handler);
        }

        @Override
        void decode(String name, CISApiMessage msg) {
            // Unknown names are ignored; exceptions from Gson or the handler are logged by
            // processMessage, and nothing is answered.
            switch (name) {
                case "SDKInit":
                    m_handler.Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                case "ShareContent":
                    // The modules read the options' numbers as Double: Gson's own decoding gives that.
                    CISShareContent content = new Gson().fromJson(msg.getProperty("content", JsonElement.class),
                            CISShareContent.class);
                    // content is built before this call, so JSON that Gson cannot read throws
                    // before either enum is read or the handler runs.
                    m_handler.Receive_ShareContent(msg.getProperty("socialType", CISSocialType.class),
                            msg.getProperty("shareType", CISShareType.class), content);
                    break;
                default:
                    break;
            }
        }

        @Override
        CISApiMessage decodeCall(String name, CISApiMessage msg) {
            // Three calls; any other name returns null.
            switch (name) {
                case "GetSDKId":
                    return m_handler.Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                case "GetSupportedShareTypes":
                    // socialType picks the platform whose share types are asked for.
                    return m_handler.Receive_GetSupportedShareTypes(msg.getProperty("socialType", CISSocialType.class));
                case "GetSupportedSocialTypes":
                    return m_handler.Receive_GetSupportedSocialTypes();
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Same SDKInitResult shape as the other protocols, under this PROTOCOL.
     */
    public static void Send_SDKInitResult(String sdkId, boolean success, HashMap extra) {
        ProtocolMessages.SendSDKInitResult(PROTOCOL, sdkId, success, extra);
    }

    public static CISApiMessage Ret_GetSDKIdRet(String id) {
        return ProtocolMessages.SDKIdRet(PROTOCOL, id);
    }

    /**
     * The raw APIResult has no type argument, so it can carry any payload or none.
     */
    public static void Send_ShareContentResult(APIResult result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ShareContentResult");
        msg.putProperty("result", result);
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * The supported types travel as an array inside the APIResult, each by name.
     */
    public static CISApiMessage Ret_GetSupportedShareTypesRet(APIResult<CISShareType[]> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /**
     * Reply to GetSupportedSocialTypes, named "ret" like the other call replies.
     */
    public static CISApiMessage Ret_GetSupportedSocialTypesRet(APIResult<CISSocialType[]> result) {
        CISApiMessage msg = CISApiMessage.create(PROTOCOL, "ret");
        msg.putProperty("result", result);
        return msg;
    }

    /** Arms the module's root unit-test action, the parent of the others. */
    public static void InitUnitTest(String protocol) {
        // The null parent makes this the root; AwakeAction and TriggerAction pass UNIT_TEST_ROOT
        // as the parent instead.
        CISUnitTest.InitAndAwakeAction(UNIT_TEST_ROOT, protocol, null);
    }

    /**
     * Sets up and wakes the named action as a child of the root.
     */
    public static void AwakeAction(String protocol, String action) {
        CISUnitTest.InitAndAwakeAction(action, protocol, UNIT_TEST_ROOT);
    }

    public static void TriggerAction(String protocol, String action) {
        CISUnitTest.TriggerAction(action, protocol, UNIT_TEST_ROOT);
    }

    /**
     * Same as the two-argument form, but also hands CISUnitTest an APIError.
     */
    public static void TriggerAction(String protocol, String action, APIError error) {
        CISUnitTest.TriggerAction(action, protocol, UNIT_TEST_ROOT, error);
    }
}
