/*
 * Drives local notifications end to end through KS with a stub server. Alarms are registered as
 * JSON and the scheduled alarms are fired by hand. The tests then check what is scheduled, shown,
 * saved and reported. They also check what a tap hands back to the game. Each test starts the
 * server and game first and points reports at the server, so counting posts by name shows how many
 * times each event was reported.
 */
package com.dalralio.framework.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalralio.framework.unity.KS;
import com.dalralio.slots.AppTestBase;
import com.dalralio.slots.MainActivity;
import com.esotericsoftware.jsonbeans.Json;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

public class LocalNotificationTest extends AppTestBase {
    private static final int PORT = 18791;
    /**
     * Both image URLs point at the stub server, which serves the PNG copies made in the setup.
     */
    private static final String IMAGES = "\"BigImage\":\"http://localhost:" + PORT + "/big.png\",\"SmallImage\":\"http://localhost:" + PORT + "/small.png\"";
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    private StubServer server;

    @Before
    public void startServerAndGame() throws Exception {
        Files.copy(Paths.get("src/main/res/drawable/app_icon_bar.png"), new File(serverFolder.getRoot(), "big.png").toPath());
        Files.copy(Paths.get("src/main/res/drawable/app_icon_bar.png"), new File(serverFolder.getRoot(), "small.png").toPath());
        server = new StubServer(PORT, serverFolder.getRoot());
        server.start();
        startGame();
        // The report URL is set before Init so every report lands on the stub server.
        KS.setEsRemoteUrl("http://localhost:" + PORT + "/clientreport");
        KS.Init("{}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String alarm(String name, String fields) {
        // The alarm's value is itself a quoted JSON string. Delay 60 is in seconds, as the 60000
        // ms check below shows.
        return JSONObject.quote(name) + ":" + JSONObject.quote("{\"Title\":\"Coins\",\"AlertBody\":\"Come back\",\"Delay\":60," + fields + "}");
    }

    private static void register(String... alarms) throws Exception {
        // alarm_infos is a string holding a JSON object of named alarms, not a nested object.
        KS.RegisterNotification(new JSONObject().put("alarm_infos", "{" + String.join(",", alarms) + "}").toString());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> awaitAlarms(int count) throws Exception {
        awaitTrue(() -> alarms().getScheduledAlarms().size() >= count);
        return alarms().getScheduledAlarms();
    }

    private long postsNamed(String name) {
        // Posts are matched by the "name" field appearing in the body, so events are counted by
        // name.
        return server.posts.stream().filter(post -> post.body.contains("\"name\":\"" + name + "\"")).count();
    }

    @Test
    public void registeredAlarmsAreScheduledSavedShownReportedOnceAndOpenTheGame() throws Exception {
        register(alarm("daily", "\"NotifyType\":1,\"Type\":\"DailyPush\",\"Award\":500"), alarm("award", "\"NotifyType\":2,\"Type\":\"AwardPush\",\"Repeat\":true,\"RepeatInterval\":86400"));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = awaitAlarms(2);
        assertEquals(2, scheduled.size());
        String saved = app.getSharedPreferences("app", 0).getString(KSAlarm.ALARMLIST_LOCAL, null);
        assertEquals(2, new Json().fromJson(AlarmInfos.class, saved).LocalAlarmInfos.size());
        // The daily alarm is the only one without an interval; the award alarm repeats every 86400
        // seconds.
        ShadowAlarmManager.ScheduledAlarm daily = scheduled.stream().filter(a -> a.getIntervalMs() == 0).findFirst().get();
        // The trigger must fall within 5 seconds of now plus 60 seconds.
        assertTrue(Math.abs(daily.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);

        // The alarm is fired twice, but the test later expects a single display report.
        daily.operation.send();
        daily.operation.send();
        settle();
        awaitTrue(() -> postsNamed("PushDisplaySuccessful") > 0);
        Notification shown = shadowOf(notifications()).getNotification(34967);
        assertEquals("Coins", shadowOf(shown).getContentTitle());
        assertEquals("Come back", shadowOf(shown).getContentText());
        assertEquals(1, postsNamed("PushDisplaySuccessful"));
        // The first post is the display report, which carries the alert text and the Award value
        // as baseReward.
        assertTrue(server.posts.get(0).body.contains("\"ShowText\":\"Come back\""));
        assertTrue(server.posts.get(0).body.contains("\"baseReward\":500"));

        shown.deleteIntent.send();
        awaitTrue(() -> postsNamed("PushIsCanceled") > 0);
        assertEquals(1, postsNamed("PushIsCanceled"));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification reopens the game, and the game records LaunchWithNotification
        // through the Flurry publisher's log.
        game.newIntent(tap);
        settle();
        assertTrue(logs("FlurryEventPublisher").contains("LaunchWithNotification"));
        String info = KS.GetNotificationInfo();
        assertEquals("DailyPush", new JSONObject(info).getString("PushType"));
        assertEquals(500, new JSONObject(info).getLong("Award"));
        // The notification info is handed out once; asking a second time gives an empty string.
        assertEquals("", KS.GetNotificationInfo());
    }

    @Test
    public void dismissingReportsTheNewestAlarmOfTheGroupWithUtcTimes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is nine hours ahead of UTC, so a local time written with a Z would miss the
        // ten-minute window below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            register(alarm("daily", "\"NotifyType\":1,\"Type\":\"DailyPush\",\"Award\":500"), alarm("bonus", "\"NotifyType\":5,\"Type\":\"BonusPush\",\"Award\":700," + IMAGES));
            for (int notifyType : new int[]{1, 5}) {
                // Each alarm's request code equals its NotifyType, which is how the test picks
                // which alarm to fire.
                awaitAlarms(2).stream().filter(a -> shadowOf(a.operation).getRequestCode() == notifyType).findFirst().get().operation.send();
                settle();
            }
            // The wait lasts until the bonus alarm, which has images, has replaced the daily one
            // in the shared notification.
            awaitTrue(() -> shadowOf(notifications()).getNotification(34967).bigContentView != null);
            shadowOf(notifications()).getNotification(34967).deleteIntent.send();
            awaitTrue(() -> postsNamed("PushIsCanceled") > 0);
        } finally {
            TimeZone.setDefault(zone);
        }
        String canceled = server.posts.stream().filter(post -> post.body.contains("PushIsCanceled")).findFirst().get().body;
        // The cancel report names the newest alarm of the group, the bonus with 700, not the daily
        // with 500.
        assertTrue(canceled, canceled.contains("\"baseReward\":700"));
        Matcher shownAt = Pattern.compile("\"PushDisplayTime\":\"([^\"]+)\"").matcher(canceled);
        assertTrue(shownAt.find());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 600000 ms is ten minutes; the parse uses UTC, so only a UTC time lands this close to
        // now.
        assertTrue(shownAt.group(1), Math.abs(utc.parse(shownAt.group(1)).getTime() - System.currentTimeMillis()) < 600000);
    }

    @Test
    public void alarmWithBothImagesShowsTheImageLayout() throws Exception {
        register(alarm("machine", "\"NotifyType\":3,\"Type\":\"MachinePush\"," + IMAGES));
        awaitAlarms(1).get(0).operation.send();
        // NotifyType 3 is shown under a different id from types 1 and 5.
        awaitTrue(() -> shadowOf(notifications()).getNotification(34968) != null);

        Notification shown = shadowOf(notifications()).getNotification(34968);
        assertNotNull(shown.bigContentView);
        // The layout id is looked up by name, so the check holds whatever number the resource
        // gets.
        assertEquals(app.getResources().getIdentifier("layout_notification_big", "layout", app.getPackageName()), shown.bigContentView.getLayoutId());
        awaitTrue(() -> postsNamed("PushDisplaySuccessful") > 0);
        assertTrue(server.posts.get(0).body.contains("\"IsUseImage\":true"));
    }

    @Test
    public void alarmOfNotifyTypeMinusOneIsNotShownAndReRegisteringCancelsTheOld() throws Exception {
        register(alarm("hidden", "\"NotifyType\":-1,\"Type\":\"Hidden\""));
        awaitAlarms(1).get(0).operation.send();
        settle();
        // NotifyType -1 fires but posts no notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        register(alarm("next", "\"NotifyType\":4,\"Type\":\"Next\""));
        awaitTrue(() -> alarms().getScheduledAlarms().stream().anyMatch(a -> shadowOf(a.operation).getRequestCode() == 4));
        // Only the new alarm is left, so registering again cancels the earlier one.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }
}
