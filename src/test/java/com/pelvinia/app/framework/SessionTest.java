/*
 * Drives the session life cycle through activity transitions, alarms, broadcasts and direct
 * SessionManager calls. It then checks what FrameworkHooks reports, which broadcasts were sent,
 * what PreferenceStore keeps and which content URIs were notified. A session starts when an
 * activity starts. A stop after a back press, or after the home key, ends it at once. A plain stop
 * leaves the end pending: on an alarm by default, or on a main-looper delay when remote config
 * picks the timer trigger. Session events can be disabled and are replayed only while the session
 * is still live.
 */
package com.pelvinia.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dalralio.slots.AppTestBase;
import com.pelvinia.app.framework.activity.BFAccountAuthenticatorActivity;
import com.pelvinia.app.framework.activity.BFActivity;
import com.pelvinia.app.framework.activity.BFAppCompatActivity;
import com.pelvinia.app.framework.activity.BFExpandableListActivity;
import com.pelvinia.app.framework.activity.BFFragmentActivity;
import com.pelvinia.app.framework.activity.BFLauncherActivity;
import com.pelvinia.app.framework.activity.BFListActivity;
import com.pelvinia.app.framework.activity.BFNativeActivity;
import com.pelvinia.app.framework.activity.BFPreferenceActivity;
import com.pelvinia.app.framework.inner.SessionManager;
import com.pelvinia.app.framework.inner.SessionUtils;
import com.pelvinia.common.config.RemoteConfigProvider;
import com.pelvinia.common.preference.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SessionTest extends AppTestBase {

    /**
     * Collects the action of every broadcast the app has sent, in order, so tests can check both
     * presence and counts.
     */
    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void backPressEndsTheSessionAndFiguresArePersisted() throws Exception {
        final List<Uri> ends = new ArrayList<>();
        // The observer is registered for descendants, so the end notification on the child path
        // that carries the session id (here /1) is recorded.
        app.getContentResolver().registerContentObserver(SessionUtils.getSessionEndUri(app), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                ends.add(uri);
            }
        });
        startGame();
        assertTrue(FrameworkHooks.isSessionStarted());
        assertEquals(1, FrameworkHooks.getCurrentSessionId());
        assertTrue(FrameworkHooks.getFirstSessionStartTime() > 0);
        assertTrue(SessionManager.getInstance().isFirstSessionSinceInstallation());

        // A back press before the stop marks the stop as a real exit, so the session ends right
        // away instead of waiting for a delayed end.
        game.get().onBackPressed();
        game.pause().stop();
        settle();

        assertFalse(FrameworkHooks.isSessionStarted());
        assertTrue(broadcastActions().containsAll(List.of(SessionUtils.ACTION_SESSION_START_EVENT, SessionUtils.ACTION_SESSION_START_EVENT_DIVERSE,
                SessionUtils.ACTION_SESSION_END_EVENT, SessionUtils.ACTION_SESSION_END_EVENT_DIVERSE)));
        PreferenceStore prefs = PreferenceStore.getDefault(app);
        assertEquals(1, prefs.getInt(SessionUtils.PREF_KEY_TOTAL_SESSION_COUNT, 0));
        assertTrue(prefs.getLong(SessionUtils.PREF_KEY_LAST_SESSION_END_TIME, 0L) > 0);
        assertNotNull(prefs.getString(SessionUtils.PREF_KEY_LAST_VERSION_INFO, null));
        // No alarm may remain, because an immediate end leaves nothing pending.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Exactly one end notification, for session 1.
        assertEquals(List.of(Uri.parse(SessionUtils.getSessionEndUri(app) + "/1")), ends);
    }

    @Test
    public void stopWithoutBackEndsTheSessionWhenTheAlarmFires() throws Exception {
        startGame();
        game.pause().stop();
        settle();

        // After a stop without a back press the session is still open and an
        // ELAPSED_REALTIME_WAKEUP alarm is pending. Sending its PendingIntent by hand fires the
        // end.
        assertTrue(FrameworkHooks.isSessionStarted());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        alarm.operation.send();
        settle();

        assertFalse(FrameworkHooks.isSessionStarted());
        assertTrue(broadcastActions().contains(SessionUtils.ACTION_SESSION_END_EVENT));
    }

    @Test
    public void timerTriggerEndsTheSessionAfterTheConfiguredTimeout() throws Exception {
        // Remote config sets trigger type 2 with a 5-second timeout. The provider call makes the
        // app reload it before the game starts.
        Files.write(new File(app.getFilesDir(), "config-d.ya.remote").toPath(),
                "{\"System\":{\"SessionEndConfig\":{\"TriggerType\":2,\"Timeout\":5}}}".getBytes(StandardCharsets.UTF_8));
        app.getContentResolver().call(RemoteConfigProvider.getContentUri(app), "METHOD_REFRESH_CONFIG", null, null);
        startGame();
        game.pause().stop();

        // After 4 seconds of looper time the 5-second timeout has not passed. Two more seconds (6
        // in total) cross it, and this trigger leaves no alarm behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(FrameworkHooks.isSessionStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(FrameworkHooks.isSessionStarted());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void homeKeyEndsTheSessionAtOnceAndARestartBeginsTheNext() throws Exception {
        startGame();
        // This is the close-system-dialogs broadcast with reason homekey, which the system sends
        // when Home is pressed. It ends the session before the stop arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        settle();
        game.pause().stop();
        settle();
        assertFalse(FrameworkHooks.isSessionStarted());

        // Bringing the same activity back opens session 2, which is no longer the first since
        // installation.
        game.restart().start().resume();
        settle();
        assertTrue(FrameworkHooks.isSessionStarted());
        assertEquals(2, FrameworkHooks.getCurrentSessionId());
        assertFalse(SessionManager.getInstance().isFirstSessionSinceInstallation());
    }

    @Test
    public void duplicateStartsAndEndsChangeNothing() throws Exception {
        SessionManager manager = SessionManager.getInstance();
        // Ending when no session is open must change nothing.
        manager.endSession();

        manager.onActivityStart(null);
        manager.onActivityStop(null, false);
        // Back within the delayed end: the session is still on when the next start comes.
        manager.onActivityStart(null);
        assertEquals(1, manager.getSessionId());

        // The stop with the back flag ends session 1. The extra endSession after it must send no
        // second end, so the stored count and both broadcast counts stay 1.
        manager.onActivityStop(null, true);
        manager.endSession();
        settle();
        assertFalse(manager.isSessionStarted());
        assertEquals(1, PreferenceStore.getDefault(app).getInt(SessionUtils.PREF_KEY_TOTAL_SESSION_COUNT, 0));
        assertEquals(1, broadcastActions().stream().filter(SessionUtils.ACTION_SESSION_START_EVENT::equals).count());
        assertEquals(1, broadcastActions().stream().filter(SessionUtils.ACTION_SESSION_END_EVENT::equals).count());
    }

    @Test
    public void disabledSessionEventsAreReplayedOnEnableOnlyForALiveSession() throws Exception {
        final List<Uri> starts = new ArrayList<>();
        app.getContentResolver().registerContentObserver(SessionUtils.getSessionStartUri(app), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                starts.add(uri);
            }
        });
        // Turns session events off through the session provider's call method, while
        // setSessionEventEnabled below switches them directly on the manager.
        Bundle disable = new Bundle();
        disable.putBoolean(SessionUtils.EXTRA_ENABLE, false);
        app.getContentResolver().call(SessionUtils.getSessionUri(app), SessionUtils.METHOD_ENABLE_SESSION_EVENT, null, disable);
        SessionManager manager = SessionManager.getInstance();
        manager.onActivityStart(null);
        settle();
        assertFalse(broadcastActions().contains(SessionUtils.ACTION_SESSION_START_EVENT));

        assertTrue(starts.isEmpty());
        // Enabling while the session is live replays the start broadcast and the start-URI
        // notification carrying the current session id.
        manager.setSessionEventEnabled(true);
        settle();
        assertTrue(broadcastActions().contains(SessionUtils.ACTION_SESSION_START_EVENT));
        assertEquals(List.of(Uri.parse(SessionUtils.getSessionStartUri(app) + "/" + manager.getSessionId())), starts);

        // A full end, restart and end happen while events are disabled. Enabling afterwards must
        // replay nothing, so no end broadcast appears and the start count stays 1.
        manager.setSessionEventEnabled(false);
        manager.onActivityStop(null, true);
        manager.onActivityStart(null);
        manager.onActivityStop(null, true);
        manager.setSessionEventEnabled(true);
        settle();
        assertFalse(broadcastActions().contains(SessionUtils.ACTION_SESSION_END_EVENT));
        assertEquals(1, broadcastActions().stream().filter(SessionUtils.ACTION_SESSION_START_EVENT::equals).count());
    }

    @Test
    public void firstSessionSinceUpgradeAndOsUpgradeCompareTheLastSavedVersion() throws Exception {
        SessionManager manager = SessionManager.getInstance();
        manager.onActivityStart(null);
        assertFalse(SessionUtils.isFirstSessionSinceUpgrade());
        assertFalse(manager.isFirstSessionSinceOsUpgrade());

        // Saved version info with versionCode 0 and osVersion 1.0 differs from the running app, so
        // both checks turn true.
        PreferenceStore.getDefault(app).putString(SessionUtils.PREF_KEY_LAST_VERSION_INFO, "{\"versionCode\":0,\"versionName\":\"0.9\",\"osVersion\":\"1.0\"}");
        assertTrue(SessionUtils.isFirstSessionSinceUpgrade());
        assertTrue(manager.isFirstSessionSinceOsUpgrade());

        // A new session after an end finds the current version saved again, so both checks return
        // to false.
        manager.onActivityStop(null, true);
        manager.onActivityStart(null);
        assertFalse(SessionUtils.isFirstSessionSinceUpgrade());
        assertFalse(manager.isFirstSessionSinceOsUpgrade());
    }

    @Test
    public void everyActivityBaseReportsItsStartAndItsStopAfterBack() throws Exception {
        // Each base class listed here must open a session on setup and close it on a stop after
        // back press. The class name labels any failing assertion.
        for (Class<? extends android.app.Activity> base : List.of(BFActivity.class, BFAppCompatActivity.class, BFFragmentActivity.class,
                BFListActivity.class, BFExpandableListActivity.class, BFLauncherActivity.class, BFPreferenceActivity.class,
                BFAccountAuthenticatorActivity.class)) {
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(base).setup();
            assertTrue(base.getSimpleName(), FrameworkHooks.isSessionStarted());
            controller.get().onBackPressed();
            controller.pause().stop();
            assertFalse(base.getSimpleName(), FrameworkHooks.isSessionStarted());
        }
        // NativeActivity.onCreate loads the game's native library, which is not here: only the
        // start and stop are run.
        ActivityController<BFNativeActivity> nativeController = Robolectric.buildActivity(BFNativeActivity.class).start();
        assertTrue(FrameworkHooks.isSessionStarted());
        nativeController.stop();
        // With no back press, the stop leaves an end alarm pending instead of ending the session.
        assertTrue(alarms().getNextScheduledAlarm() != null);
    }
}
