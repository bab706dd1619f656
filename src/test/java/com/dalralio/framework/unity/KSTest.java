/*
 * Calls KS entry points the way the game would, in a started game, and checks what comes out. That
 * means started intents, window flags, toasts, and logs by tag. It also covers messages sent to
 * Unity. Fake packages, a resolve entry for the market intent and a stubbed install-referrer
 * service stand in for the device where KS asks the package manager.
 */
package com.dalralio.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import com.dalralio.framework.json.JsonConverter;
import com.dalralio.slots.AppTestBase;
import com.dalralio.slots.MainActivity;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.unity.ump.GAUmpBF;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class KSTest extends AppTestBase {

    private ShadowPackageManager packages() {
        return shadowOf(app.getPackageManager());
    }

    /**
     * A package registered here answers package manager lookups as if it were installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages().installPackage(info);
    }

    @Test
    public void logEventReachesTheAnalyticsProvider() throws Exception {
        startGame();
        KS.LogEvent("{\"eventID\":\"Spin\",\"keyvalueJSONStr\":\"{\\\"bet\\\":\\\"100\\\"}\"}");
        settle();
        // (?s) lets the dot match newlines. Matching "Spin {" followed by bet=100 shows that the
        // inner keyvalueJSONStr was parsed into the parameter map.
        assertTrue(logs("FlurryEventPublisher"), logs("FlurryEventPublisher").matches("(?s).*Spin \\{.*bet=100.*"));
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        MainActivity activity = startGame();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        RuntimeEnvironment.setFontScale(1.3f);
        KS.LogFromUnity("{\"tag\":\"Game\",\"message\":\"hello\"}");

        assertEquals("a1b2c3", KS.GetAndroidId());
        assertEquals(1.3f, KS.getSystemFontSize(), 0.001f);
        // LogFromUnity writes the message under the given tag, and logs returns each line with a
        // trailing newline.
        assertEquals("hello\n", logs("Game"));
        // Before the consent key exists, KS answers with the text "null", while GAUmpBF answers
        // with an empty string.
        assertEquals("null", KS.GetIABTCFConsentString());
        assertEquals("", new GAUmpBF(activity).GetPurposeConsents());
        // Writes the default preferences file, named after the package plus "_preferences". commit
        // is used so the value is stored before the next read.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("IABTCF_PurposeConsents", "1101").commit();
        assertEquals("1101", KS.GetIABTCFConsentString());
        assertEquals("1101", new GAUmpBF(activity).GetPurposeConsents());

        assertTrue(KS.IsNotificationEnabled());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(KS.IsNotificationEnabled());
    }

    @Test
    public void storeTypeAsksTheInstallerFirstThenTheInstalledStores() throws Exception {
        startGame();
        // 0 means no known store. Once the Amazon store is installed the answer is 2.
        assertEquals(0, KS.getStoreType());
        install("com.amazon.venezia");
        assertEquals(2, KS.getStoreType());
        install("com.android.vending");
        // With both stores installed and no installer set, the Play Store's 1 is returned.
        assertEquals(1, KS.getStoreType());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        // The installer name comes first: the Amazon installer gives 2 even though the Play Store
        // is installed.
        assertEquals(2, KS.getStoreType());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertEquals(1, KS.getStoreType());
    }

    @Test
    public void openAppRateAndHomeStartTheirIntents() throws Exception {
        MainActivity activity = startGame();
        install("com.dalralio.othergame");
        KS.openApp("com.dalralio.othergame", true);
        // An installed game is opened with an openBy query, the shape that ReferrerInfo reads back
        // as the referrer.
        assertEquals("slots://com.dalralio.othergame?openBy=Dalralio-Slots", shadowOf(app).getNextStartedActivity().getDataString());

        KS.openApp("com.dalralio.notinstalled", false);
        // With the store fallback off, a missing app starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        KS.openApp("com.dalralio.notinstalled", true);
        // With the store fallback on, the store's details page for that package opens instead.
        assertEquals("market://details?id=com.dalralio.notinstalled", shadowOf(app).getNextStartedActivity().getDataString());

        KS.Rate("{}");
        // With no activity for the market intent, Rate starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Once the Play Store resolves the market intent, Rate opens this app's details page.
        packages().addResolveInfoForIntent(market, store);
        KS.Rate("{}");
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        KS.BackToHome("{}");
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sendEmailWithoutAMailAppShowsAToast() throws Exception {
        MainActivity activity = startGame();
        // checkActivities(true) makes startActivity throw when nothing resolves, which leads KS to
        // show the toast.
        shadowOf(app).checkActivities(true);
        KS.SendEmail("{\"email\":\"support@example.com\",\"subject\":\"Help\"}");
        assertEquals("No email clients installed.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).checkActivities(false);
        KS.SendEmail("{\"email\":\"support@example.com\",\"subject\":\"Help\"}");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
        MainActivity activity = startGame();
        KS.KeepScreenOn("{\"isKeepScreenOn\":true}");
        // The keep-screen-on bit is tested alone, so other window flags don't affect the check.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        KS.KeepScreenOn("{\"isKeepScreenOn\":false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void startListenForwardsTheReferrersAndDeepLinksOfEachIntent() throws Exception {
        playStoreAnswersTheInstallReferrer();
        // The launch intent carries both openBy and an extra gift parameter.
        game = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("slots://com.dalralio.slots/bonus?openBy=OtherGame&gift=5"))).setup();
        settle();
        // "Amazon" is echoed back as the first argument of OnGetInstallReferrer.
        KS.startListen("Amazon");
        settle();
        String messages = unityMessagesText();
        // The arguments are the referrer and the source: OtherGame comes from openBy, and the
        // source is empty.
        assertTrue(messages, messages.contains("{\"args\":[\"OtherGame\",\"\"],\"method\":\"OnOpenReferrer\"}"));
        // The deep link's link, host and path, with slashes escaped as \/ in the JSON.
        assertTrue(messages, messages.contains("\"slots:\\/\\/com.dalralio.slots\\/bonus?openBy=OtherGame&gift=5\",\"com.dalralio.slots\",\"\\/bonus\""));
        assertTrue(messages, messages.contains("\"gift\":\"5\""));
        // The referrer text and both timestamps come from the stubbed service below.
        assertTrue(messages, messages.contains("{\"args\":[\"Amazon\",\"utm_source=ads\",1700000000,1700000100],\"method\":\"OnGetInstallReferrer\"}"));

        game.newIntent(new Intent().putExtra("intent_source", "LocalPush"));
        // An intent with only intent_source gives an empty referrer and LocalPush as the source.
        assertTrue(unityMessagesText().contains("{\"args\":[\"\",\"LocalPush\"],\"method\":\"OnOpenReferrer\"}"));
    }

    /**
     * Plays the Play Store's install referrer service, which Robolectric does not have.
     */
    private void playStoreAnswersTheInstallReferrer() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        // The store package, the service, its intent filter and the bind answer are all
        // registered, so binding to the referrer service resolves to the stub.
        packages().installPackage(store);
        ServiceInfo service = new ServiceInfo();
        service.packageName = store.packageName;
        service.name = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        packages().addOrUpdateService(service);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
                .setComponent(new ComponentName(service.packageName, service.name));
        packages().addIntentFilterForService(bind.getComponent(), new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                // The stub answers every request with the same referrer text and two timestamps.
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=ads");
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                details.putLong("install_begin_timestamp_seconds", 1700000100L);
                return details;
            }
        });
    }

    @Test
    public void nativeEventsAndReportUrlGoWhereTheGameSays() throws Exception {
        startGame();
        Map<String, Serializable> fields = new HashMap<>();
        fields.put("level", 3);
        KS.sendESEvent("LevelUp", fields);
        // Native events are relayed to Unity as messages, which are checked after settle.
        KS.OnLocalPushClick(new JSONObject());
        KS.setEsRemoteUrl("");
        // An empty URL leaves the default report URL in place.
        assertEquals("https://report-server.example/slots/clientreport", com.dalralio.framework.EventReporter.clientReportUrl);
        // A non-empty URL replaces it.
        KS.setEsRemoteUrl("http://localhost:1/report");
        settle();

        assertEquals("http://localhost:1/report", com.dalralio.framework.EventReporter.clientReportUrl);
        // The event name goes in as ES_EVENT_NAME, next to the other fields.
        assertTrue(unityMessagesText().contains("SendEsEventForNativePlatform,{\"ES_EVENT_NAME\":\"LevelUp\",\"level\":3}"));
        assertTrue(unityMessagesText().contains("e0,OnLocalPushClick,{}"));
    }

    @Test
    public void badParamsAreLoggedAndReadAsEmpty() throws Exception {
        MainActivity activity = startGame();
        KS.RegisterNotification("not json");
        KS.KeepScreenOn("{");
        // The bad JSON is logged with its text. KeepScreenOn("{") is read as empty params, so the
        // flag stays clear.
        assertTrue(logs(KS.TAG).contains("couldn't parse init params: not json"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void nativePlistIsWrittenWhenMissingAndKeptOtherwise() throws Exception {
        startGame();
        File configFile = new File(app.getCacheDir(), "979886238ab723491.sa");
        configFile.delete();
        // The expected message carries the file path with escaped slashes and true when the file
        // was written, false when it was kept.
        String sent = "{\"args\":[\"" + configFile.getAbsolutePath().replace("/", "\\/") + "\",%s],\"method\":\"OnRemoteConfigDidFinishInit\"}";

        KS.getNativePlist();
        assertTrue(configFile.length() > 0);
        assertTrue(unityMessagesText(), unityMessagesText().endsWith(String.format(sent, true)));

        // A one-byte file already present must be left as it is.
        Files.write(configFile.toPath(), new byte[]{1});
        KS.getNativePlist();
        assertEquals(1, configFile.length());
        assertTrue(unityMessagesText(), unityMessagesText().endsWith(String.format(sent, false)));
    }

    @Test
    public void configSentToTheGameLeavesOutAppGroupAtEveryLevel() throws Exception {
        Map<String, Object> inner = new HashMap<>();
        inner.put("AppGroup", "x");
        inner.put("Keep", java.util.List.of(1, 2));
        Map<String, Object> outer = new HashMap<>();
        outer.put("AppGroup", "y");
        outer.put("Inner", inner);
        // AppGroup is dropped from both the outer and the inner map, while the list under Keep
        // stays.
        assertEquals("{\"Inner\":{\"Keep\":[1,2]}}", JsonConverter.toJsonValue(outer).toString());
    }

    @Test
    public void bigMessagesAreCutIntoChunksPastTenThousandTwoHundredFortyCharacters() throws Exception {
        String method = "Event";
        // With "Event", 10240 - 5 - 1 = 10234 characters fit in a single message, marked e0 as the
        // first and last chunk.
        UnityReflection.sendBigMessage(method, new String(new char[10240 - method.length() - 1]).replace('\0', 'x'));
        settle();
        assertEquals(1, unityMessages().size());
        assertTrue(unityMessages().get(0).startsWith("NativeFacade.OnBigMessage e0,Event,x"));

        // One more character, 10235 in all, splits the message: 10234 characters go in chunk 0,
        // and the last one goes in chunk e1.
        UnityReflection.sendBigMessage(method, new String(new char[10240 - method.length()]).replace('\0', 'y'));
        settle();
        assertEquals(3, unityMessages().size());
        // The chunk is the prefix plus 10234 characters.
        assertEquals("NativeFacade.OnBigMessage 0,Event,".length() + 10240 - method.length() - 1, unityMessages().get(1).length());
        assertEquals("NativeFacade.OnBigMessage e1,y", unityMessages().get(2));
    }
}
