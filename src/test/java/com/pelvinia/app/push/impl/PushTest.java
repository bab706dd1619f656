/*
 * Feeds RemoteMessage objects built from bundles into BFFirebaseMessagingService. It checks the
 * notifications recorded by Robolectric's NotificationManager shadow and the intent saved in each
 * tap PendingIntent. It also checks that after a new token, the game's KS.Init writes a device
 * token prefixed with fcm: into a cache file, which is read back through EncryptedJsonFile.
 */
package com.pelvinia.app.push.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalralio.framework.unity.KS;
import com.dalralio.slots.AppTestBase;
import com.dalralio.slots.MainActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import app.util.EncryptedJsonFile;

public class PushTest extends AppTestBase {

    /**
     * Builds a message from fixed sender, id, send-time and ttl entries plus the given key/value
     * pairs. A trailing unpaired argument is dropped, because the loop needs both i and i + 1 in
     * range.
     */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "100000000001");
        bundle.putString("google.message_id", "m-1");
        bundle.putLong("google.sent_time", 1700000000000L);
        bundle.putInt("google.ttl", 3600);
        for (int i = 0; i + 1 < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void notificationMessageIsShownAndItsTapOpensTheGameWithTheMessage() {
        BFFirebaseMessagingService service = Robolectric.setupService(BFFirebaseMessagingService.class);
        // The gcm.n.e flag with the gcm.n title and body makes this a notification message. The
        // bonus key is a data entry that must travel in the tap intent.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Free spins", "gcm.n.body", "Ten spins are waiting", "bonus", "10"));

        Notification notification = shown().get(0);
        assertEquals("Free spins", shadowOf(notification).getContentTitle());
        assertEquals("Ten spins are waiting", shadowOf(notification).getContentText());
        // The tap opens MainActivity and carries the data entries along with the intent_source and
        // platform extras the test expects.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("10", tap.getStringExtra("bonus"));
        assertEquals("RemotePush", tap.getStringExtra("intent_source"));
        assertEquals("Android", tap.getStringExtra("platform"));
    }

    @Test
    public void dataOnlyMessageShowsItsTitleAndBodyOrNothingAndTheFixedKeysWin() {
        BFFirebaseMessagingService service = Robolectric.setupService(BFFirebaseMessagingService.class);
        // A data-only message without Title and Body shows no notification.
        service.onMessageReceived(message("bonus", "10"));
        assertTrue(shown().isEmpty());

        // Title and Body keys in the data supply the notification text. A data entry named
        // platform must not replace the fixed Android value.
        service.onMessageReceived(message("Title", "Jackpot", "Body", "Play now", "platform", "iOS"));
        Notification notification = shown().get(0);
        assertEquals("Jackpot", shadowOf(notification).getContentTitle());
        assertEquals("Android", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("platform"));
    }

    @Test
    public void newTokenIsKeptAndGoesIntoTheInitConfigAsDeviceToken() throws Exception {
        // The token passed here is not the expected one. The expected value is read back from
        // FirebaseInstanceId and prefixed with fcm:.
        Robolectric.setupService(BFFirebaseMessagingService.class).onNewToken("ignored-token");
        String expected = "fcm:" + FirebaseInstanceId.getInstance().getToken();

        startGame();
        KS.Init("{}");
        // After KS.Init, this cache file holds the init config, read back as a JSON map through
        // EncryptedJsonFile.
        try (InputStream inputStream = new FileInputStream(new File(app.getCacheDir(), "979886238ab723491.sa"))) {
            assertEquals(expected, EncryptedJsonFile.readJsonMap(inputStream).get("deviceToken"));
        }
    }
}
