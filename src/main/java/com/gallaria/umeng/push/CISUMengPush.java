/*
 * Connects the Umeng push SDK to the framework's message dispatcher. onCreateInAllProcesses runs
 * in every process: it reads AppKey, Secret and Channel, initialises the SDK, registers for a
 * device token and installs a handler that passes on each arriving notification; only the main
 * process also registers this object as a dispatcher receiver. Registration finishes
 * asynchronously by storing mDeviceToken, which Receive_SDKInit later reads to report success or
 * failure. Tag, alias and enable requests call PushAgent and answer later from its callbacks
 * through Send_OnReturnMessage or Send_OnGetTags, each labelled with the method name, and all of
 * them need mPushAgent.
 */
package com.gallaria.umeng.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gallaria.cisframework.CISApiDispatcher;
import com.gallaria.cisframework.CISApplication;
import com.gallaria.cisframework.Defines;
import com.gallaria.cisframework.ICISMutltiProcessSDK;
import com.gallaria.cisframework.ICIScustomSDK1;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.common.inter.ITagManager;
import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CISUMengPush extends CISUMengPushProtocol implements ICIScustomSDK1,ICISMutltiProcessSDK
{
    final static private String TAG = "[CISUMengPush] java ";
    /**
     * Identifier sent with the init result and returned by Receive_GetSDKId.
     */
    final static private String SDK_ID = "UMengNotificationSDKInfo";
    /**
     * Set in onCreateInAllProcesses only after the AppKey and Secret checks pass; it stays null
     * otherwise.
     */
    private PushAgent mPushAgent;
    /**
     * Starts empty and is overwritten from the registration callback; an empty value means either
     * no token has arrived yet or registration failed.
     */
    private String mDeviceToken = "";

    @Override
    void Receive_SDKInit(HashMap extra)
    {
        //Init 已经在onCreateInAllProcesses中过了。如果得到deviceToken则成功，否则失败
        HashMap returnInfo = new HashMap();
        // SDK init already happened at process start, so this only reports whether a token has
        // arrived; an SDKInit handled before the register callback fires reports false with an
        // empty map.
        if(mDeviceToken != null && !mDeviceToken.isEmpty())
        {
            returnInfo.put("deviceToken", mDeviceToken);
            Send_SDKInitResult(SDK_ID, true, returnInfo);
        }
        else
        {
            Send_SDKInitResult(SDK_ID, false, returnInfo);
        }
    }

    @Override
    void Receive_AddTags(ArrayList<String> tags)
    {
        // The tag manager takes an array, so the list is copied into a String array of the same
        // length.
        String[] strTags = tags.toArray(new String[0]);
        mPushAgent.getTagManager().addTags(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result) {
                if (isSuccess) {
                    CISApplication.LogD(TAG, "addTags result = true, message = " + result.msg);
                    // Success reports result.msg while failure reports result.errors, both
                    // labelled AddTags.
                    Send_OnReturnMessage(true, result.msg, "AddTags");
                } else {
                    CISApplication.LogD(TAG, "addTags result = false, message = " + result.msg);
                    Send_OnReturnMessage(false, result.errors, "AddTags");
                }
            }
        }, strTags);
    }

    @Override
    void Receive_DeleteTags(ArrayList<String> tags)
    {
        String[] strTags = tags.toArray(new String[0]);
        mPushAgent.getTagManager().deleteTags(new TagManager.TCallBack() {
            @Override
            public void onMessage(boolean isSuccess, ITagManager.Result result) {
                if (isSuccess) {
                    CISApplication.LogD(TAG, "deleteTags result = true, message = " + result.msg);
                    Send_OnReturnMessage(true, result.msg, "DeleteTags");
                } else {
                    CISApplication.LogD(TAG, "deleteTags result = false, errors = " + result.errors);
                    Send_OnReturnMessage(false, result.errors, "DeleteTags");
                }
            }
        }, strTags);
    }

    @Override
    void Receive_GetTags()
    {
        mPushAgent.getTagManager().getTags(new TagManager.TagListCallBack() {
            @Override
            public void onMessage(boolean isSuccess, List<String> result) {
                // A null list is logged as zero items.
                CISApplication.LogD(TAG, "getTags result = " + isSuccess + ", data × " + (result == null ? 0 : result.size()));
                if (isSuccess) {
                    // On success the tags are copied into a new ArrayList for the message; on
                    // failure an empty list is sent instead of null, so the tags property is
                    // always present.
                    Send_OnGetTags(true, new ArrayList<String>(result));
                } else {
                    Send_OnGetTags(false, new ArrayList<String>());
                }
            }
        });
    }

    @Override
    void Receive_AddAlias(String alias, String aliasType)
    {
        // The callback's success flag and message are passed straight through, labelled AddAlias;
        // SetAlias and DeleteAlias below follow the same pattern with their own labels.
        mPushAgent.addAlias(alias, aliasType, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                CISApplication.LogD(TAG, "addAlias result = " + isSuccess + ", message = " + message);
                Send_OnReturnMessage(isSuccess, message, "AddAlias");
            }
        });
    }

    @Override
    void Receive_SetAlias(String alias, String aliasType)
    {
        mPushAgent.setAlias(alias, aliasType, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                CISApplication.LogD(TAG, "setAlias result = " + isSuccess + ", message = " + message);
                Send_OnReturnMessage(isSuccess, message, "SetAlias");
            }
        });
    }

    @Override
    void Receive_DeleteAlias(String alias, String aliasType)
    {
        mPushAgent.deleteAlias(alias, aliasType, new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                CISApplication.LogD(TAG, "deleteAlias result = " + isSuccess + ", message = " + message);
                Send_OnReturnMessage(isSuccess, message, "DeleteAlias");
            }
        });
    }

    @Override
    void Receive_Enable()
    {
        setPushEnable(true);
    }

    @Override
    void Receive_Disable()
    {
        setPushEnable(false);
    }

    @Override
    CISApiDispatcher.CISApiMessage Receive_GetSDKId(Defines.ProtocolCategory category)
    {
        return Ret_GetSDKIdRet(SDK_ID);
    }

    /**
     * Both branches answer asynchronously, and the label Enable or Disable tells the receiver
     * which request the result belongs to.
     */
    private void setPushEnable(boolean bEnable)
    {
        if (bEnable)
        {
            mPushAgent.enable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                    Send_OnReturnMessage(true, "Success", "Enable");
                }

                @Override
                public void onFailure(String s, String s1) {
                    // Packs the two failure strings into JSON-shaped text, so s=a and s1=b give
                    // {"s":"a","s1":"b"}; the values are inserted as they are.
                    String msgStr = String.format("{\"s\":\"%s\",\"s1\":\"%s\"}", s, s1);
                    Send_OnReturnMessage(false, msgStr, "Enable");
                }
            });
        }
        else
        {
            mPushAgent.disable(new IUmengCallback() {
                @Override
                public void onSuccess() {
                    Send_OnReturnMessage(true, "Success", "Disable");
                }

                @Override
                public void onFailure(String s, String s1) {
                    String msgStr = String.format("{\"s\":\"%s\",\"s1\":\"%s\"}", s, s1);
                    Send_OnReturnMessage(false, msgStr, "Disable");
                }
            });
        }
    }


    // New API

    @Override
    public void onCreateInAllProcesses(Application context, boolean bIsInMainProcess) {

        // Only the main process receives dispatcher messages, but other processes still initialise
        // the SDK below so push handling works there too.
        if(bIsInMainProcess){
            Log("onCreate main init UmengPushSDK");
            CISApiDispatcher.RegistReceiver(PROTOCOL, this); //注册自身事件接收的函数
            UMConfigure.setLogEnabled(CISApplication.getLogVerb());
        }
        else {
            Log("onCreate sub init UmengPushSDK");
        }

        UMConfigure.setLogEnabled(CISApplication.getLogVerb());
        String AppKey = CISApplication.GetConfigData(this.getClass().getName(), "AppKey");
        String Secret = CISApplication.GetConfigData(this.getClass().getName(), "Secret");
        String Channel = CISApplication.GetConfigData(this.getClass().getName(), "Channel");
        // AppKey and Secret must both be non-empty, otherwise the method returns before creating
        // the push agent; a missing channel alone is tolerated.
        if(AppKey != null && !AppKey.isEmpty() && Secret != null && !Secret.isEmpty()) {
            if (Channel == null || Channel.isEmpty()) {
                // An empty Channel entry becomes Unknown, and that same value is also used as the
                // notification channel name further down.
                Channel = "Unknown";
            }

            UMConfigure.init(context, AppKey, Channel,
                    UMConfigure.DEVICE_TYPE_PHONE, Secret);
        } else {
            Log.w(TAG, "Register Fail! Please check your AppKey or Secret");
            return;
        }

        // Obtained only after UMConfigure.init has run in this process.
        mPushAgent = PushAgent.getInstance(context);

        //注册推送服务 每次调用register都会回调该接口
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                mDeviceToken = deviceToken;
                CISApplication.LogD(TAG, "Register Success! deviceToken：---->" + "  " + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                String msgStr = String.format("Register Fail! deviceToken empty：----> " + " s:%s, s1:%s", s, s1);
                // Clearing the token makes a later Receive_SDKInit report failure, even if an
                // earlier registration had succeeded.
                mDeviceToken = "";
                CISApplication.LogE(TAG, msgStr);
            }
        });

        mPushAgent.setNotificationChannelName(Channel);
        CISApplication.LogD(TAG, "Set Channel: " + Channel);

        // Notification resources are looked up in the application's own package.
        mPushAgent.setResourcePackageName(context.getApplicationContext().getPackageName());
        // onAppStart is called here at process start and again for each created activity in
        // onActivityCreated.
        PushAgent.getInstance(context).onAppStart();

        UmengMessageHandler messageHandler = new UmengMessageHandler(){

            /**
             * Forwards the received message to the framework, then builds the default notification.
             */
            @Override
            public Notification getNotification(Context context, UMessage msg) {
                // Only title, text and alias are copied into the framework message; other fields
                // of the push message are not passed on.
                CISUMengPushProtocol.NotificationMessage notificationMessage = new CISUMengPushProtocol.NotificationMessage();
                notificationMessage.title  = msg.title;
                notificationMessage.text = msg.text;
                notificationMessage.alias = msg.alias;
                Send_OnNotificationReceived(notificationMessage);
                return super.getNotification(context, msg);
            }
        };
        // The handler is installed in every process that gets past the config check.
        mPushAgent.setMessageHandler(messageHandler);



    }

    @Override
    public void onCreate(Application application) {

    }

    @Override
    public void onActivityCreated(Activity activity) {

        // Repeats onAppStart for each created activity, using the activity as the context.
        PushAgent.getInstance(activity).onAppStart();

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }



}
