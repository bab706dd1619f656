/*
 * Checks the analytics layer of the running app under Robolectric by what reaches each publisher's
 * log tag. Events go in through AnalyticsDispatcher or the Unity bridge KS, and the tests read the
 * logged text back through the base class's logs helper. The game session drives analytics start
 * and stop, a consent flag can block sending, and a remote config refresh sets a preference flag.
 * One test drives ContentProviderCaller against a provider that always refuses and counts the
 * calls it receives.
 */
package com.pelvinia.common.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dalralio.framework.unity.KS;
import com.dalralio.slots.AppTestBase;
import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.common.config.RemoteConfigProvider;
import com.pelvinia.common.preference.PreferenceStore;
import com.pelvinia.common.preference.SharedPreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.util.AdvertisingUtils;
import app.util.ContentProviderCaller;

public class AnalyticsTest extends AppTestBase {

    @Test
    public void eventGetsTheCommonParamsAndAtMostTenWithSessionsStartingAnalytics() throws Exception {
        // Starting the game opens a session, and that session is what makes Analytics log its
        // start.
        startGame();
        assertTrue(logs("Analytics").contains("start() stop"));
        // Twelve pairs, two more than the cap. The LinkedHashMap keeps them in p1..p12 order, so
        // which ones get cut does not depend on hash order.
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 1; i <= 12; i++) {
            params.put("p" + i, "v" + i);
        }
        AnalyticsDispatcher.logEventWithParams("Spin", params);
        settle();

        String line = logs("FlurryEventPublisher").lines().filter(l -> l.startsWith("Spin ")).findFirst().get();
        assertTrue(line, line.contains("UserSegment=NormalUser") && line.contains("3rdChannel=GP"));
        // Counts the '=' signs in the published line: ten pairs give eleven pieces, so 11 - 1 =
        // 10. The common UserSegment and 3rdChannel pairs are among those ten, so they count
        // against the cap.
        assertEquals(10, line.split("=").length - 1);
        assertTrue(logs("Analytics").contains("Too many params. params > 10."));

        // Backing out, then pausing and stopping the activity, ends the session, which must log
        // the matching stop.
        game.get().onBackPressed();
        game.pause().stop();
        settle();
        assertTrue(logs("Analytics").contains("stop() stop"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void declinedConsentSendsNothing() throws Exception {
        // Consent is declined before any event is logged or analytics is started.
        KS.SetGdprGranted("{\"isGranted\":false}");
        KS.LogEvent("{\"eventID\":\"Spin\",\"keyvalueJSONStr\":\"{\\\"FBEvent\\\":\\\"Spin\\\"}\"}");
        AnalyticsDispatcher.start();
        settle();
        // An empty string means not a single line was logged under the tag, not just no Spin line.
        assertEquals("", logs("FlurryEventPublisher"));
        assertEquals("", logs("AppsFlyerPublisher"));
        assertFalse(logs("Analytics").contains("start()"));
    }

    @Test
    public void facebookEventsGoToFacebookAndTheFlyerWhitelistKeepsTheFirstEightListed() throws Exception {
        startGame();
        // The inner key-value JSON is escaped twice: once for Java and once as a string inside the
        // outer JSON.
        KS.LogEvent("{\"eventID\":\"Spin\",\"keyvalueJSONStr\":\"{\\\"FBEvent\\\":\\\"Spin\\\",\\\"bet\\\":\\\"5\\\"}\"}");
        KS.LogEvent("{\"eventID\":\"Buy\",\"keyvalueJSONStr\":\"{\\\"FBEvent\\\":\\\"Purchase\\\",\\\"productIdentifier\\\":\\\"coins_100\\\",\\\"purchaseAmount\\\":\\\"0.99\\\"}\"}");
        KS.LogEvent("{\"eventID\":\"Vip\",\"keyvalueJSONStr\":\"{\\\"FBEvent\\\":\\\"VipUpgrade\\\"}\"}");
        KS.LogEvent("{\"eventID\":\"Odd\",\"keyvalueJSONStr\":\"{\\\"FBEvent\\\":\\\"NotListed\\\"}\"}");
        // Goes straight to AppsFlyer, without a Facebook mapping.
        AnalyticsDispatcher.logAppsFlyerEvent("lib_Install", null);
        settle();
        // Purchase is the event checked last, so the test waits until it shows up before reading
        // either log.
        awaitTrue(() -> logs("FacebookSDK.AppEvents").contains("fb_mobile_purchase"));

        String facebook = logs("FacebookSDK.AppEvents");
        assertTrue(facebook, facebook.contains("\"_eventName\":\"Spin\""));
        // For a purchase, productIdentifier is logged as fb_content_id, and purchaseAmount is
        // logged as _valueToSum with a number rather than a string.
        assertTrue(facebook, facebook.contains("\"fb_content_id\":\"coins_100\"") && facebook.contains("\"_valueToSum\":0.99"));
        String flyer = logs("AppsFlyerPublisher");
        // The AppsFlyer name joins the event ID, "FBEvent" and its value, as in Spin_FBEvent_Spin.
        assertTrue(flyer, flyer.contains("Spin_FBEvent_Spin") && flyer.contains("lib_Install"));
        // None of these three may reach AppsFlyer. The two log lines checked next report the cap
        // of eight and the unlisted name.
        assertFalse(flyer, flyer.contains("VipUpgrade") || flyer.contains("NotListed") || flyer.contains("Purchase"));
        assertTrue(logs("AppsFlyerEvent").contains("Max size of config 'libCommons.Analytics.FlyerEvents' is 8."));
        assertTrue(logs("AppsFlyerEvent").contains("Please add 'NotListed'"));
    }

    @Test
    public void configLoadDecidesTheFlyerFlagOnce() throws Exception {
        // Logs an event before any config refresh has run.
        AnalyticsDispatcher.logEvent("First");
        settle();
        // Asks the config provider to refresh through its call method, as a config load would.
        app.getContentResolver().call(RemoteConfigProvider.getContentUri(app), "METHOD_REFRESH_CONFIG", null, null);
        settle();
        PreferenceStore prefs = SharedPreferenceStore.getInstance();
        assertTrue(prefs.getBoolean("com.ihs.should.send.flyer", false));

        // The flag is reset after the first load. The second refresh must leave it false, which
        // shows the first load decided it.
        prefs.putBoolean("com.ihs.should.send.flyer", false);
        app.getContentResolver().call(RemoteConfigProvider.getContentUri(app), "METHOD_REFRESH_CONFIG", null, null);
        settle();
        assertFalse(prefs.getBoolean("com.ihs.should.send.flyer", true));
    }

    @Test
    public void uniqueIdFallsBackWithoutAnAdvertisingIdAndIsKept() throws Exception {
        // The AtomicReference carries the ID out of the worker thread.
        final AtomicReference<String> id = new AtomicReference<>();
        Thread thread = new Thread(() -> id.set(AdvertisingUtils.getUniqueId()));
        thread.start();
        // Waits at most ten seconds. If the thread is still running, id holds null and the length
        // check fails with an exception.
        thread.join(10000);

        // 36 characters is the length of a UUID in its usual hyphenated form (32 hex digits and 4
        // hyphens).
        assertEquals(36, id.get().length());
        assertEquals(id.get(), PreferenceStore.open(app, "framework_application").getString("bf.app.application.uniqueId", ""));
        // A second call must return the stored value rather than make a new one.
        assertEquals(id.get(), AdvertisingUtils.getUniqueId());
    }

    /**
     * A provider the caller may not use.
     */
    public static class ForbiddenProvider extends ContentProvider {
        /**
         * Static and never reset, so it adds up every call made in this JVM.
         */
        static int calls;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            calls++;
            // Refuses every call, so each attempt the caller makes fails the same way.
            throw new SecurityException("not allowed");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void securityExceptionIsTriedThreeTimesAndTheFirstFailureReportedWithItsTimeSpan() throws Exception {
        // failureReported is a private static flag. Setting it back to false stops a report from
        // an earlier test in the same JVM from hiding this test's first report.
        Field reported = ContentProviderCaller.class.getDeclaredField("failureReported");
        reported.setAccessible(true);
        reported.set(null, false);
        Robolectric.setupContentProvider(ForbiddenProvider.class, "forbidden");
        Uri uri = Uri.parse("content://forbidden");

        // Both calls give null after failing, rather than throwing.
        assertNull(ContentProviderCaller.call(BFApplication.getContext(), uri, "M", null, null));
        assertNull(ContentProviderCaller.call(BFApplication.getContext(), uri, "M", null, null));
        settle();

        // Two calls times three attempts each gives 6.
        assertEquals(6, ForbiddenProvider.calls);
        String answers = logs("Answers");
        // The first Answers line must be the first-failure report, with a zero time span and the
        // URI that failed.
        assertTrue(answers, answers.startsWith("ContentProviderUtils_Failed {Reason=SecurityException3, TimeSpans=0s, FirstUri=content://forbidden}"));
        assertTrue(answers, answers.contains("{Reason=SecurityException3, ErrorUri=content://forbidden}"));
        // Exactly two failure events reach Flurry across the two calls.
        assertEquals(2, logs("FlurryEventPublisher").lines().filter(l -> l.startsWith("ContentProviderUtils_Failed")).count());
    }
}
