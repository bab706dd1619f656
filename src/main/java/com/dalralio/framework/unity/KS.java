/*
 * Implements the native side of the Unity bridge. Each Unity-callable static method reads its
 * arguments from a UnityParams string, then logs analytics, reads device, store, consent or
 * notification state, or opens other activities. Remote configuration, plus device and consent
 * fields, is written as encrypted JSON to a cache file. Init and OnRemoteLoadFinished send that
 * file's path to Unity, so the game reads the config from disk rather than from the message.
 * Replies go back through UnityMessage or UnityReflection.sendToUnity, and the activity used comes
 * from the Unity player's current activity.
 */
package com.dalralio.framework.unity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.app.framework.GdprConsentManager;
import com.pelvinia.app.framework.inner.SessionUtils;
import com.pelvinia.common.analytics.AnalyticsDispatcher;
import com.pelvinia.common.config.RemoteConfig;
import com.pelvinia.common.utils.AppUtils;
import com.hs.commom.HSUnityAcitivity;
import com.dalralio.framework.EventReporter;
import com.dalralio.framework.alarm.KSAlarm;
import com.dalralio.framework.alarm.Push;
import com.dalralio.framework.json.JsonConverter;
import com.dalralio.framework.json.StoreDetector;

import lib.app.commons.deeplink.DeepLinkData;
import app.install.InstallReferrerCallback;
import app.install.InstallReferrerHelper;
import app.push.PushTokenManager;
import lib.app.commons.referrer.ReferrerChangeListener;
import lib.app.commons.referrer.ReferrerInfo;
import app.region.RegionManager;
import app.report.CrashReporter;
import app.util.DeviceInfo;
import app.util.EncryptedJsonFile;
import app.util.Logger2;
import app.util.StoreLauncher;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class KS {

    public static final String TAG = KS.class.getCanonicalName();
    static final String DALRALIO_UNITY_OBJECT = "UnityDalralioSDKPlugin";
    /**
     * Cache-directory file name shared by saveConfigToTempFile, Init and OnRemoteLoadFinished. All
     * three must use the same name for Unity to find the config.
     */
    static final String TEMP_CONFIG_FILE = "979886238ab723491.sa";

    @UnityCallable
    public static void LogEvent(String param) {
        UnityParams unityParams = UnityParams.parse(param);
        String eventID = unityParams.getString("eventID");
        String keyvalueJSONStr = unityParams.getString("keyvalueJSONStr");
        Logger2.debug("LogEvent", "LogEvent:" + keyvalueJSONStr);
        // A parse or dispatch failure is logged and dropped. logEventWithParams may already have
        // run by then.
        try {
            // keyvalueJSONStr must hold a JSON object. Every value is read back as a string into
            // both map and params.
            JSONObject jObject = new JSONObject(keyvalueJSONStr);
            Bundle params = new Bundle();
            Map<String, String> map = JsonConverter.toStringMapWithBundle(jObject, params);
            // Every event goes to the general dispatcher first. The extra dispatch below runs only
            // when the payload carries an "FBEvent" key.
            AnalyticsDispatcher.logEventWithParams(eventID, map);
            if (map.containsKey("FBEvent")) {
                Logger2.debug("LogEvent", "LogEventFacebook:" + params.toString());
                //支付事件，单独处理
                if (map.containsKey("productIdentifier")) {
                    String pid = params.getString("productIdentifier", "");

                    // A missing amount counts as "0". A non-numeric amount makes BigDecimal throw,
                    // and the catch below logs it.
                    String price = params.getString("purchaseAmount", "0");

                    AnalyticsDispatcher.logFbPurchase(pid, new BigDecimal(price));

                } else {
                    AnalyticsDispatcher.logFbEvent(eventID, params);
                    Map<String, Object> afMap = new HashMap<>();
                    for (String key : map.keySet()) {
                        afMap.put(key, map.get(key));
                    }
                    // Here the value of "FBEvent", not eventID, names the event. All payload pairs
                    // are sent with it, including "FBEvent" itself.
                    AnalyticsDispatcher.logAppsFlyerEvent(map.get("FBEvent"), afMap);
                }
            }
        } catch (Exception e) {
            Logger2.error("LogEvent", "LogEvent failed: " + e);
        }


    }


    //调用方为unity
    @UnityCallable
    public static void getNativePlist() {
        // Passes false, so the config file is rewritten only when it is missing or this is the
        // first session since an upgrade.
        OnRemoteLoadFinished(false);
    }

    @UnityCallable
    public static void Init(String param) {
        Logger2.debug("LogEvent", "LogEvent:   Init");
        UnityParams unityParams = UnityParams.parse(param, "couldn't parse init params: " + param);
        // The file is written before OnInitComplete is sent, so the path in the reply points at
        // current data.
        saveConfigToTempFile();

        UnityMessage unityMessage = new UnityMessage("OnInitComplete");
        unityMessage.put("ConfigFilePath", new File(KS.getUnityActivity().getCacheDir(), TEMP_CONFIG_FILE).getAbsolutePath());

        KSAlarm.setIntentAction(KS.getUnityActivity());

        unityMessage.send();
    }


    @UnityCallable
    public static void LogFromUnity(String param) {
        UnityParams unityParams = UnityParams.parse(param);
        Logger2.debug(unityParams.getString("tag"), unityParams.getString("message"));
    }


    @UnityCallable
    public static void CheckConfig(String param) {
        UnityMessage unityMessage = new UnityMessage("OnCheckConfig");
        // Sends only the remote config map as a JSON string, without the device and consent fields
        // that the cache file adds.
        unityMessage.put("Config", JsonConverter.toJsonValue(RemoteConfig.getConfigMap()).toString());
        unityMessage.send();
    }

    //返回 1: Google Play, 2: Amazon, 0: 其他
    @UnityCallable
    public static int getStoreType() {
        Context ctx = KS.getUnityActivity().getApplicationContext();
        String installer = StoreDetector.getInstallerPackageName(ctx);

        // The installer package decides first. Only when it matches neither store does the check
        // fall back to which store app is present. With an unknown installer and both store apps
        // on the device, the result is 1, because the Play check runs first.
        if ("com.android.vending".equals(installer)) {
            return 1;
        }
        if ("com.amazon.venezia".equals(installer)) {
            return 2;
        }
        if (StoreDetector.isGooglePlayInstalled(ctx)) {
            return 1;
        }
        if (StoreDetector.isAmazonAppstoreInstalled(ctx)) {
            return 2;
        }
        return 0;
    }

    @UnityCallable
    public static float getSystemFontSize() {
        try {
            Context context = BFApplication.getContext();
            // Typically 1.0 at the default system text size. 0 is returned only when reading the
            // configuration throws.
            return context.getResources().getConfiguration().fontScale;
        } catch (Exception e) {
            Log.e("getSystemFontSize", e.toString());
            CrashReporter.log("getSystemFontSize" + e.getMessage());
            return 0;
        }

    }

    @UnityCallable
    public static void KeepScreenOn(final String param) {

        final boolean isKeepOn = UnityParams.parse(param).getBoolean("isKeepScreenOn");

        // Window flags have to be changed on the UI thread, so the already-parsed flag is posted
        // there.
        getUnityActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (isKeepOn) {
                    getUnityActivity().getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getUnityActivity().getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }

    @UnityCallable
    public static void SendEmail(String param) {
        UnityParams unityParams = UnityParams.parse(param);

        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The recipient and
        // subject come from the params.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{unityParams.getString("email")});
        intent.putExtra(Intent.EXTRA_SUBJECT, unityParams.getString("subject"));

        try {
            KS.getUnityActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(KS.getUnityActivity(), "No email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    @UnityCallable
    public static void RegisterNotification(String param) {
        UnityParams unityParams = UnityParams.parse(param, "couldn't parse init params: " + param);
        Logger2.debug("onCreate ", "onCreate: CoinOrderMetas " + unityParams.getString("alarm_infos"));
        // The raw alarm_infos string is passed on without parsing.
        KSAlarm.initAlarm(KS.getUnityActivity(), unityParams.getString("alarm_infos"));
    }

    @UnityCallable
    public static void FinishActivity(String param) {
        UnityParams unityParams = UnityParams.parse(param);
    }

    public static HSUnityAcitivity getHSUnityActivity() {
        return (HSUnityAcitivity) UnityReflection.GetUnityActivity();
    }

    public static Activity getUnityActivity() {
        return UnityReflection.GetUnityActivity();
    }

    @UnityCallable
    public static void BackToHome(String param) {

        UnityParams unityParams = UnityParams.parse(param);

        Logger2.debug("BackToHome", "BackToHome:" + param);
        // The cast in getHSUnityActivity requires the current Unity activity to be an
        // HSUnityAcitivity.
        KS.getHSUnityActivity().goHome();
    }

    @UnityCallable
    public static void openApp(String packageId, boolean openInStore) {
        Context context = BFApplication.getContext();
        if (AppUtils.AppLauncher.isInstalled(context, packageId)) {
            String openBy = AppUtils.AppLauncher.getAppName(context);
            openBy = openBy.replace(' ', '-');
            String openAppUrl = String.format("slots://%s?openBy=%s", packageId, openBy);
            AppUtils.AppLauncher.openUri(context, Uri.parse(openAppUrl));
        } else if (openInStore) {
            StoreLauncher.openStorePage(packageId);
        }
    }

    private static void saveConfigToTempFile() {
        // The config map goes through JsonConverter, so any "AppGroup" keys are dropped from the
        // saved file.
        JSONObject jsonObject = (JSONObject) JsonConverter.toJsonValue(RemoteConfig.getConfigMap());
        // If any put throws, the fields after it are skipped, but the file is still written with
        // those added so far.
        try {
            jsonObject.put("region", RegionManager.getInstance().getRegion());
            // "sim" when a SIM region is available, otherwise "setting".
            jsonObject.put("region_source", TextUtils.isEmpty(RegionManager.getInstance().getSimRegion()) ? "setting" : "sim");
            jsonObject.put("deviceBrand", Build.MANUFACTURER);
            jsonObject.put("deviceToken", PushTokenManager.getDeviceToken());
            jsonObject.put("AndroidSDKVersion", Build.VERSION.SDK_INT);
            boolean isGdprGranted = GdprConsentManager.getConsentState() == GdprConsentManager.ConsentState.ACCEPTED;
            boolean isGdpr = GdprConsentManager.isGdprUser();
            jsonObject.put("isGdprGranted", isGdprGranted);
            jsonObject.put("isGdprUser", isGdpr);
            jsonObject.put("versionCode", DeviceInfo.getVersionCode());
            jsonObject.put("osVersionCode", DeviceInfo.getOsVersionCode());
        } catch (Exception e) {

        }


        String str = jsonObject.toString();
        if (str.isEmpty()) {
            CrashReporter.log(" BFConfig.getConfigMap is null");
        }
        // Written encrypted into the cache directory, replacing the previous copy under the same
        // name.
        EncryptedJsonFile.saveJsonEncrypted(jsonObject, new File(KS.getUnityActivity().getCacheDir(), TEMP_CONFIG_FILE));
    }

    public static void OnRemoteLoadFinished(boolean force) {
        try {
            // needRefresh covers only force or a missing file. A rewrite for the first session
            // since an upgrade still reports false to Unity along with the path.
            boolean needRefresh = force || !new File(KS.getUnityActivity().getCacheDir(), TEMP_CONFIG_FILE).exists();
            if (needRefresh || SessionUtils.isFirstSessionSinceUpgrade()) {
                if (SessionUtils.isFirstSessionSinceUpgrade()) {
                    Log.v("Sharp", "update config on FirstSessionSinceUpgrade");
                }
                saveConfigToTempFile();
            }
            UnityReflection.sendToUnity("OnRemoteConfigDidFinishInit", new File(KS.getUnityActivity().getCacheDir(), TEMP_CONFIG_FILE).getAbsolutePath(), needRefresh);
        } catch (UnsatisfiedLinkError e) {
            // Raised when the Unity native side isn't loaded yet. The message is dropped and
            // nothing is retried.
            Log.v(KS.TAG, "message not send, Unity not initialized");
        }
    }

    public static void OnLocalPushClick(JSONObject jsonObject) { //本地推送 点击回调函数
        UnityMessage unityMessage = new UnityMessage("OnLocalPushClick");

        unityMessage.send();
    }

    @UnityCallable
    public static void SetGdprGranted(String param) {
        Logger2.debug("SetGdprGranted", "SetGdprGranted:" + param);
        UnityParams unityParams = UnityParams.parse(param);
        GdprConsentManager.setGranted(unityParams.getBoolean("isGranted"));
    }

    @UnityCallable
    public static String GetIABTCFConsentString() {
        // Reads the app's default preferences file, named after the package name plus
        // "_preferences".
        SharedPreferences sharedPreferences = KS.getUnityActivity().getSharedPreferences(KS.getUnityActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Returns the literal text "null", not a null reference, when the key is absent.
        return sharedPreferences.getString("IABTCF_PurposeConsents", "null");
    }

    @UnityCallable
    public static String GetAndroidId() {
        // Stays empty if the lookup throws.
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(KS.getUnityActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
        }

        return androidId;
    }

    @UnityCallable
    public static void startListen(String source) {
        //source 从 unity的名字可以直接传入 String 默认值为Google
        //启动Push
        KSAlarm.setIntentAction(KS.getUnityActivity());
        //启动 recall 和 installer cick
        if (source == null) {
            // A null source falls back to "Google" for the install referrer fetch below.
            source = "Google";
        }

        // The referrer and deep-link listeners forward an update to Unity only when the data
        // passed in is not null.
        getHSUnityActivity().setReferrerListener(new ReferrerChangeListener() {
            @Override
            public void onOpenReferrerChange(ReferrerInfo referrerInfo) {
                if (referrerInfo != null)
                    UnityReflection.sendToUnity("OnOpenReferrer", referrerInfo.getReferrer(), referrerInfo.getSource());
            }
        });
        getHSUnityActivity().setDeepLinkListener(new DeepLinkData.DeepLinkListener() {
            @Override
            public void onChange(DeepLinkData bflinks) {
                if (bflinks != null)
                    UnityReflection.sendToUnity("OnDeepLink", bflinks.getLink(), bflinks.getHost(), bflinks.getPath(), bflinks.getParams());
            }
        });
        // Install referrer results are forwarded unfiltered, with the store, source and both
        // timestamps.
        InstallReferrerHelper.fetch(source, BFApplication.getContext(), new InstallReferrerCallback() {
            @Override
            public void OnGetReferrer(String appStore, String source, long cTime, long iTime) {
                UnityReflection.sendToUnity("OnGetInstallReferrer", appStore, source, cTime, iTime);
            }
        });
    }

    @UnityCallable
    public static void setEsRemoteUrl(String url) {
        // A null or empty URL leaves the current report URL unchanged.
        if (!TextUtils.isEmpty(url)) {
            EventReporter.clientReportUrl = url;
            Logger2.debug("push ---  es : " + "修改了url" + "  ----------------------");
        }
        Logger2.debug("push ---  es : " + url);
    }

    /**
     * 系统通知是否打开。
     * return true、false
     */
    public static boolean IsNotificationEnabled() {
        // False when the user has turned off notifications for this app.
        NotificationManagerCompat manager = NotificationManagerCompat.from(getHSUnityActivity());
        return manager.areNotificationsEnabled();
    }

    @UnityCallable
    public static String GetNotificationInfo() {
        // Read-and-clear: the pending info is returned once, and later calls get "" until Push
        // sets it again. The record of sent displays is emptied at the same time.
        Push.isSendDisPlaySuccessfulEs.clear();
        String tempInfo = Push.notificationInfo;
        Push.notificationInfo = "";
        return tempInfo;
    }

    @UnityCallable
    public static void Rate(String param) {
        // "market://details?id=" 可提取公共静态变量
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getUnityActivity().getPackageName() ));
        Activity unityActivity = getUnityActivity();
        // The activity is started only when something handles the market URI, which avoids
        // ActivityNotFoundException when no store app is installed.
        if (intent.resolveActivity(unityActivity.getPackageManager()) != null)
            unityActivity.startActivity(intent);
    }

    public static void sendESEvent(String eventName, Map<String, Serializable> map) {
        UnityMessage unityMessage = new UnityMessage("SendEsEventForNativePlatform");
        // The event name travels under ES_EVENT_NAME, next to the map's own entries.
        unityMessage.put("ES_EVENT_NAME", eventName);
        for (Map.Entry<String, Serializable> entry : map.entrySet()) {
            unityMessage.put(entry.getKey(), entry.getValue());
        }
        unityMessage.send();
    }

}
