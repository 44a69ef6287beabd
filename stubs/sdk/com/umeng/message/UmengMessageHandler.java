package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for Umeng push's message handler (not served here): a pushed message handed to
 * handleMessage (by PushAgent.receive) is turned into a notification by getNotification (an app may override it) and posted.
 */
public class UmengMessageHandler {
    static final String CHANNEL_ID = "umeng_push";

    public void handleMessage(Context context, UMessage msg) {
        Notification notification = getNotification(context, msg);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(msg.hashCode(), notification);
    }

    public Notification getNotification(Context context, UMessage msg) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = PushAgent.getInstance(context).getNotificationChannelName();
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name == null ? CHANNEL_ID : name,
                NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .build();
    }
}
