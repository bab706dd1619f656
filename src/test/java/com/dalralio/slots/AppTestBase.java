package com.dalralio.slots;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalralio.framework.EventReporter;
import com.dalralio.framework.alarm.KSAlarm;
import com.dalralio.framework.alarm.Push;
import com.pelvinia.app.framework.inner.SessionManager;
import com.pelvinia.common.analytics.AnalyticsDispatcher;
import com.pelvinia.common.preference.SharedPreferenceStore;

import app.util.AdvertisingUtils;
import app.util.LaunchTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app as the manifest joins it. Robolectric keeps the app's static singletons from test to
 * test, so the ones holding a context or session state are dropped before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static final String DEFAULT_REPORT_URL = EventReporter.clientReportUrl;
    protected Application app;
    protected ActivityController<MainActivity> game;
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void setUpApp() throws Exception {
        setStatic(SessionManager.class, "instance", null);
        setStatic(SharedPreferenceStore.class, "instance", null);
        setStatic(KSAlarm.class, "alarmInfos", null);
        setStatic(KSAlarm.class, "mAppPreferences", null);
        setStatic(AdvertisingUtils.class, "uniqueId", null);
        setStatic(LaunchTracker.class, "initialized", false);
        setStatic(LaunchTracker.class, "currentLaunch", null);
        EventReporter.clientReportUrl = DEFAULT_REPORT_URL;
        Push.isSendDisPlaySuccessfulEs.clear();
        Push.notificationInfo = "";
        originalOut = System.out;
        System.setOut(new PrintStream(stdout, true));
        app = RuntimeEnvironment.getApplication();
        settle();
    }

    @After
    public void restoreOut() {
        System.setOut(originalOut);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected MainActivity startGame() throws Exception {
        game = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return game.get();
    }

    /**
     * Lets the analytics thread and the main thread finish what is queued.
     */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch latch = new CountDownLatch(1);
            AnalyticsDispatcher.getHandler().post(latch::countDown);
            latch.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Waits up to five seconds for work on other threads, such as a download, and fails the test
     * when the condition does not come true by then.
     */
    protected static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            settle();
        }
        assertTrue("still false after five seconds", condition.getAsBoolean());
    }

    /**
     * The messages the game received, as UnityPlayer printed them.
     */
    protected List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (String line : stdout.toString().split("\n")) {
            if (line.startsWith("Unity <- ")) {
                messages.add(line.substring("Unity <- ".length()));
            }
        }
        return messages;
    }

    /**
     * The messages logged under the tag, one a line.
     */
    protected static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    protected String unityMessagesText() {
        return String.join("\n", unityMessages());
    }
}
