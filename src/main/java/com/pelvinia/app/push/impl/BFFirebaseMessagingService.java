/*
 * Receives Firebase Cloud Messaging callbacks and forwards each one to the PushManager singleton.
 * onMessageReceived flattens a RemoteMessage into an Intent's extras: the data payload, sender
 * metadata, a fixed platform tag, and the notification title and body when present. It then hands
 * that Intent to handleMessage. onNewToken reports a prefixed token through updateToken, and
 * onDeletedMessages forwards to handleDeletedMessages.
 */
package com.pelvinia.app.push.impl;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.Logger2;

import java.util.Map;

public class BFFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        PushManager.getInstance().handleDeletedMessages();
    }

    /**
     * 来自 FCM 的消息会在此处理.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        if (message == null) {
            return;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Data keys are copied first, so a payload key that matches a metadata key set below, such
        // as "from", is overwritten by the message's own value.
        if (message.getData().size() > 0) {
            Map<String, String> messageData = message.getData();
            Logger2.info("Firebase", messageData.toString());
            for (String key : messageData.keySet()) {
                bundle.putString(key, messageData.get(key));
            }
        }
        bundle.putLong("google.sent_time", message.getSentTime());
        bundle.putInt("google.ttl", message.getTtl());
        bundle.putString("from", message.getFrom());
        bundle.putString("google.message_id", message.getMessageId());
        bundle.putString("platform", "Android");

        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            bundle.putString("Title", notification.getTitle());
            bundle.putString("Body", notification.getBody());
        }

        Logger2.info("Firebase", "bundle: " + message.getNotification());
        intent.putExtras(bundle);
        PushManager.getInstance().handleMessage(intent);
    }

    @Override
    public void onNewToken(String token) {
        Logger2.debug("Firebase", "onNewToken token:" + token);
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        if(instanceId != null) {
            // The string sent is built from FirebaseInstanceId, not from the callback argument; a
            // token "abc" reaches updateToken as "fcm:abc".
            String type = "fcm:" + instanceId.getToken();
            PushManager.getInstance().updateToken(type);
        }
    }
}
