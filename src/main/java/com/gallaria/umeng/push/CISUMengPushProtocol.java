/*
 * Decodes push-protocol messages from CISApiDispatcher into typed Receive_ calls and encodes the
 * replies and notifications sent back. processMessage handles one-way messages by name, reading
 * each argument from a named property, while processMessageCall answers the synchronous GetSDKId
 * call with a message. Both are final, so subclasses only supply the abstract Receive_ hooks and
 * use the Send_ helpers, which leave out any optional field that is null. Unknown names are
 * ignored, and an exception in decoding or a hook is logged and swallowed, which makes a call
 * return null.
 */
package com.gallaria.umeng.push;

import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.Defines;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

abstract class CISUMengPushProtocol implements CISApiDispatcher.CISApiProtocol
{

    /**
     * Serves both as the dispatcher registration key and as the protocol of every outgoing message
     * built here.
     */
    public static String PROTOCOL = "com.gallaria.umeng.push";

    public void Log(String message)
    {
        Log.d("CISUMengPush", message);
    }


    public final void processMessage(String msgName, CISApiDispatcher.CISApiMessage msg){
        try
        {
            switch(msgName)
            {
                case "SDKInit":
                    Receive_SDKInit(msg.getProperty("data", HashMap.class));
                    break;
                case "AddTags":
                    // The Gson TypeToken passes the full generic type ArrayList<String> to
                    // getProperty, which a class literal such as ArrayList.class cannot express.
                    Receive_AddTags(msg.getProperty("tags", new TypeToken<ArrayList<String>>(){}.getType()));
                    break;
                case "DeleteTags":
                    Receive_DeleteTags(msg.getProperty("tags", new TypeToken<ArrayList<String>>(){}.getType()));
                    break;
                case "GetTags":
                    Receive_GetTags();
                    break;
                case "AddAlias":
                    Receive_AddAlias(msg.getPropertyString("alias"),msg.getPropertyString("aliasType"));
                    break;
                case "SetAlias":
                    Receive_SetAlias(msg.getPropertyString("alias"),msg.getPropertyString("aliasType"));
                    break;
                case "DeleteAlias":
                    Receive_DeleteAlias(msg.getPropertyString("alias"),msg.getPropertyString("aliasType"));
                    break;
                case "Enable":
                    Receive_Enable();
                    break;
                case "Disable":
                    Receive_Disable();
                    break;
                default:
                    break;
            }
        }
        catch(Exception e)
        {
            // An Exception from decoding or from a hook is logged under the message's protocol
            // instead of reaching the dispatcher.
            Log.e(msg.Protocol, "ProcessMsg - " + msgName + "\n " + e);
            e.printStackTrace();
        }

    }

    public final CISApiDispatcher.CISApiMessage processMessageCall(String msgName, CISApiDispatcher.CISApiMessage msg)
    {
        try
        {
            switch(msgName)
            {
                case "GetSDKId":
                    // The category arrives as an integer property and is mapped to the enum before
                    // the hook runs.
                    return Receive_GetSDKId(Defines.ProtocolCategory.fromInteger(msg.getPropertyInt("category")));
                default:
                    break;
            }
        }
        catch(Exception e)
        {
            Log.e(msg.Protocol, "ProcessMsg - " + msgName + "\n " + e);
            e.printStackTrace();
        }
        return null;
    }

    public static final String PROTOCOL_NOTIFICATION = "com.gallaria.notification";

    abstract void Receive_SDKInit(HashMap extra);

    abstract void Receive_AddTags(ArrayList<String> tags);
    abstract void Receive_DeleteTags(ArrayList<String> tags);
    abstract void Receive_GetTags();

    abstract void Receive_AddAlias(String alias, String aliasType);
    abstract void Receive_SetAlias(String alias, String aliasType);
    abstract void Receive_DeleteAlias(String alias, String aliasType);

    abstract void Receive_Enable();
    abstract void Receive_Disable();

    abstract CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category);

    /**
     * sdkId and extra are added only when non-null, so the receiver must treat them as optional,
     * while success is always set.
     */
    public void Send_SDKInitResult(String sdkId, boolean bSuccess, HashMap extra)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "SDKInitResult");
        if(sdkId != null)
            msg.putProperty("sdkId", sdkId);
        msg.putProperty("success", bSuccess);
        if(extra != null)
            msg.putProperty("extra", extra);
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnReturnMessage(boolean isSuccess,String message,String method)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnReturnMessage");
        msg.putProperty("isSuccess", isSuccess);
        if(message != null){
            msg.putProperty("message", message);
        }
        if(method != null){
            msg.putProperty("method", method);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    public void Send_OnGetTags(boolean isSuccess, ArrayList<String> tags)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnGetTags");
        msg.putProperty("isSuccess", isSuccess);
        if(tags != null){
            msg.putProperty("tags", tags);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    /**
     * Plain carrier that is put whole into the OnNotificationReceived message under returnMessage.
     */
    static public class NotificationMessage{
        public String title;
        public String text;
        public String alias;
    }

    /**
     * A null message still sends OnNotificationReceived, only without the returnMessage property.
     */
    public void Send_OnNotificationReceived(NotificationMessage message)
    {
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "OnNotificationReceived");
        if (message != null) {
            msg.putProperty("returnMessage", message);
        }
        CISApiDispatcher.SendMessage(msg);
    }

    public CISApiDispatcher.CISApiMessage Ret_GetSDKIdRet(String sdkId)
    {
        // The reply is named ret, and a null sdkId gives a reply with no id property.
        CISApiDispatcher.CISApiMessage msg = CISApiDispatcher.CISApiMessage.create(PROTOCOL, "ret");
        if(sdkId != null)
        {
            msg.putProperty("id", sdkId);
        }
        return msg;
    }

}
