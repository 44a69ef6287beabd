/*
 * Bridges the WeChat SDK into the CIS message dispatcher: incoming named messages are routed to
 * abstract Receive_ hooks that a concrete subclass implements, and results flow back out through
 * the Send_ methods or as Ret_ reply messages. processMessage handles one-way commands such as a
 * purchase or a login request, while processMessageCall handles calls that expect a reply, which
 * the hooks can build with the Ret_ helpers. Every message this class creates carries the shared
 * PROTOCOL name.
 */
package com.gallaria.wechat;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;

abstract class CISWeChatSDKProtocol implements CISApiDispatcher.CISApiProtocol {
    /**
     * Protocol name stamped on every message created here; it is a non-final static, so
     * reassigning it changes all later messages.
     */
    public static String PROTOCOL = "com.gallaria.wechat";

    public void Log(String msg) { Log.d("CISWeChatSDK", msg); }

    @Override
    public final void processMessage(String name, CISApiDispatcher.CISApiMessage msg)
    {
        try
        {
            // Names not listed fall through with no effect; for BuyItem the five string properties
            // are read in order, and if any read throws, the hook is skipped and the catch below
            // runs.
            switch (name)
            {
                case "BuyItem":
                    Receive_BuyItem(msg.getPropertyString("partnerId"), msg.getPropertyString("prepayId"),
                            msg.getPropertyString("nonceStr"), msg.getPropertyString("timeStamp"),
                            msg.getPropertyString("sign"));
                    break;
                case "SendAuthRequest":
                    Receive_SendAuthRequest();
                    break;
            }
        }
        catch (Exception e)
        {
            // Errors are logged under the incoming message's protocol tag rather than PROTOCOL,
            // and swallowed, so the caller never sees them.
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + name + "\n " + e);
            e.printStackTrace();
        }

    }

    @Override
    public final CISApiDispatcher.CISApiMessage processMessageCall(String name, CISApiDispatcher.CISApiMessage msg)
    {
        try {
            switch (name) {
                case "IsWXAppInstalled":
                    return Receive_IsWXAppInstalled();
                case "GetSDKId":
                    // The category arrives as an int and is mapped to a ProtocolCategory enum
                    // before the hook sees it.
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                case "JumpToWeChat":
                    return Receive_JumpToWeChat();
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            android.util.Log.e(msg.Protocol, "ProcessMsg - " + name + "\n " + e);
            e.printStackTrace();
        }

        // Reached for unrecognised names and after any caught exception, so callers must handle a
        // null reply.
        return null;
    }

    /**
     * isSuccess and cancel are always sent, while the error text goes under the key "erroStr" only
     * when non-null, so the receiver must treat that key as optional.
     */
    public void Send_OnAuthFail(boolean isSuccess, boolean cancel, String errStr) {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnAuthFail");
        message.putProperty("isSuccess", isSuccess);
        message.putProperty("isCancelled", cancel);
        if (errStr != null)
            message.putProperty("erroStr", errStr);
        CISApiDispatcher.SendMessage(message);
    }

    /**
     * info is left out rather than sent as null when absent; the three purchase result messages
     * below follow the same rule.
     */
    public void Send_OnAuthSuccess(String info) {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnAuthSuccess");
        if (info != null)
            message.putProperty("info", info);
        CISApiDispatcher.SendMessage(message);
    }


    public void Send_BuyItemCancel(String info) {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "BuyItemCancel");
        if (info != null)
            message.putProperty("info", info);
        CISApiDispatcher.SendMessage(message);
    }

    public void Send_BuyItemFailed(String info) {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "BuyItemFailed");
        if (info != null)
            message.putProperty("info", info);
        CISApiDispatcher.SendMessage(message);
    }

    public void Send_BuyItemSuccess(String info) {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "BuyItemSuccess");
        if (info != null)
            message.putProperty("info", info);
        CISApiDispatcher.SendMessage(message);
    }


    /**
     * The two void hooks answer one-way commands; the three that return a message supply the reply
     * that processMessageCall hands back to the caller.
     */
    abstract void Receive_SendAuthRequest();
    abstract void Receive_BuyItem(String partnerId, String prepayId, String nonceStr,
                                  String timeStamp, String sign);

    abstract CISApiDispatcher.CISApiMessage Receive_IsWXAppInstalled();
    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory protocolCategory);
    abstract CISApiDispatcher.CISApiMessage Receive_JumpToWeChat();
    /**
     * All replies share the message name "ret", so the caller tells them apart only by which call
     * it made; with a null id the reply has no "id" property at all.
     */
    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String id)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");

        if (id != null)
            message.putProperty("id", id);
        return message;
    }

    public CISApiDispatcher.CISApiMessage Ret_IsWXAppInstalledRet(boolean isWeChatInstalled)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        message.putProperty("isInstalled", isWeChatInstalled);
        return message;
    }

    public CISApiDispatcher.CISApiMessage Ret_JumpToWeChatRet(boolean success)
    {
        CISApiDispatcher.CISApiMessage message = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        message.putProperty("success", success);
        return message;
    }
}
