/*
 * Turns incoming push message extras into system notifications and stores the push token.
 * handleMessage finds the app's MainActivity by class name, wraps an intent for it in a
 * PendingIntent whose request code doubles as the notification id, and posts the notification on
 * one fixed channel. The method is synchronized because every call shares the id counter.
 */
package com.pelvinia.app.push.impl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.common.preference.PreferenceStore;

import app.util.Logger2;

/**
 * Shows push messages to the player and keeps the push token.
 */
public class PushManager {
    /**
     * Public so PushTokenManager reads the token from the same file and key.
     */
    public static final String PREF_FILE = "framework_push";
    public static final String PREF_KEY_TOKEN = "bf.push.token";
    private static final String CHANNEL_ID = "RemotePush";
    private static final String TAG = "PushManager";

    private static PushManager instance;
    /**
     * Incremented before use, so the first notification gets 35001; the counter is kept only in
     * memory, so each process starts again from there.
     */
    private int notificationId = 35000;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Shows the message's "Title" and "Body" as a notification; its tap opens the game's
     * MainActivity with the message's extras. A message with neither shows nothing.
     */
    public synchronized void handleMessage(Intent intent) {
        Context context = BFApplication.getContext();
        // getExtras can return null; an empty bundle keeps the lookups below from failing.
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String title = extras.getString("Title");
        String body = extras.getString("Body");
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            Logger2.info(TAG, "message without Title and Body: " + extras);
            return;
        }
        try {
            Intent openIntent = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));
            openIntent.putExtras(extras);
            openIntent.putExtra("intent_source", "RemotePush");
            // When a MainActivity is already at the top of its task, that instance receives the
            // intent instead of a new one being created.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int id = ++notificationId;
            // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting
            // the extras of an earlier notification's PendingIntent; FLAG_IMMUTABLE is required
            // from Android 12 on.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels are required from Android 8, and re-creating the same channel on each
                // message changes nothing.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(context.getResources().getIdentifier("app_icon_bar", "drawable", context.getPackageName()))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            notificationManager.notify(id, builder.build());
        } catch (ClassNotFoundException e) {
            Logger2.error(TAG, "no MainActivity: " + e.getMessage());
        }
    }

    /**
     * The server dropped messages it could not deliver.
     */
    public void handleDeletedMessages() {
        Logger2.warn(TAG, "the server deleted pending messages");
    }

    public void updateToken(String token) {
        Logger2.debug(TAG, "token updated");
        PreferenceStore.open(BFApplication.getContext(), PREF_FILE).putString(PREF_KEY_TOKEN, token);
    }
}
