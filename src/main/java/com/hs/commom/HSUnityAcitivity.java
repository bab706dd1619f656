/*
 * Base Unity activity that turns each launch or new intent into referrer and deep-link data for
 * listeners. When the intent carries a serialized alarm, it also builds a notification message for
 * Unity and logs a launch-from-notification analytics event. Lifecycle callbacks report to
 * FrameworkHooks and clear scheduled alarms on create and resume. A back-press flag is recorded so
 * onStop can report whether the user backed out. onCreate registers a config-load observer that
 * forwards a changed flag to KS, and onDestroy removes it.
 */
package com.hs.commom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.app.framework.inner.SessionUtils;
import com.pelvinia.common.analytics.AnalyticsDispatcher;
import com.pelvinia.common.config.RemoteConfig;
import com.esotericsoftware.jsonbeans.Json;
import com.dalralio.framework.SkyUnityActivity;
import com.dalralio.framework.alarm.AlarmElement;
import com.dalralio.framework.alarm.AlarmReceiver;
import com.dalralio.framework.alarm.KSAlarm;
import com.dalralio.framework.alarm.Push;
import com.dalralio.framework.json.JsonConverter;
import com.dalralio.framework.unity.KS;
import com.dalralio.framework.unity.UnityMessage;
import com.dalralio.framework.unity.UnityParams;
import com.safedk.android.utils.Logger;

import lib.app.commons.deeplink.DeepLinkData;
import lib.app.commons.notification.ConfigLoadListener;
import lib.app.commons.notification.NotificationCenter;
import lib.app.commons.referrer.ReferrerChangeListener;
import lib.app.commons.referrer.ReferrerInfo;
import app.util.ContentProviderCaller;
import app.util.Logger2;
import app.util.ParamStore;

import java.util.Map;

import org.json.JSONObject;

public class HSUnityAcitivity extends SkyUnityActivity {

    private static SharedPreferences preferences;

    private int screenWidth;
    private int screenHeight;
    /**
     * True after onBackPressed or a first, non-repeated BACK key press. onStart resets it, and
     * onStop passes it to FrameworkHooks.
     */
    private boolean backPressed;
    private BroadcastReceiver configLoadObserver;
    /**
     * The latest referrer and deep link are kept so that a listener registered after the intent
     * was handled still receives them at once.
     */
    protected ReferrerInfo openReferrer;
    protected DeepLinkData deepLink;
    protected ReferrerChangeListener referrerListener;
    protected DeepLinkData.DeepLinkListener deepLinkListener;
    /**
     * Created in onCreate on the main looper, so it is null before then.
     */
    public Handler mainHandler;

    public HSUnityAcitivity() {
        backPressed = false;
    }

    /**
     * Starts the home screen activity in a new task, which leaves this activity in the background.
     */
    public void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(this, intent);
    }

    /**
     * Listeners are notified before the null check, so ReferrerInfo and DeepLinkData are built
     * even for a null intent. Push.notificationInfo is cleared on every call so an earlier
     * notification payload is not reported again.
     */
    private void handleIntent(Intent intent) {
        openReferrer = new ReferrerInfo(intent);
        if (referrerListener != null) {
            referrerListener.onOpenReferrerChange(openReferrer);
        }
        deepLink = new DeepLinkData(intent);
        if (deepLinkListener != null) {
            deepLinkListener.onChange(deepLink);
        }

        Push.notificationInfo = "";
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The extra is looked up under the key "AlarmElement" (the class's simple name).
            // Without it, the method returns before any analytics is logged.
            String alarmInfoString = bundle.getString(AlarmElement.class.getSimpleName());
            if (alarmInfoString == null) {
                return;
            }

            JSONObject param = null;
            try {
                // The userInfo fields Type, AlertBody, Award and StatusBonus become PushType,
                // ShowText, Award and StatusBonus in a "SendToUnityForEs" message.
                AlarmElement element = new Json().fromJson(AlarmElement.class, alarmInfoString);
                UnityParams unityParams = new UnityParams(element.userInfo);
                UnityMessage message = new UnityMessage("SendToUnityForEs");
                message.put("PushType", unityParams.getString("Type"));
                message.put("ShowText", unityParams.getString("AlertBody"));
                message.put("Award", unityParams.getLong("Award"));
                message.put("StatusBonus", unityParams.getLong("StatusBonus"));
                Push.notificationInfo = message.toJson();

                // The raw extra is parsed again only to get event parameters. If any earlier step
                // or this parse throws, param becomes an empty JSONObject. notificationInfo may
                // still have been set if only this parse failed.
                param = new JSONObject(alarmInfoString);
            } catch (Exception e) {
                param = new JSONObject();
            }
            // The event is logged whenever the extra exists, with no parameters if parsing failed.
            Map<String, String> map = JsonConverter.toStringMap(param);
            AnalyticsDispatcher.logEventWithParams(AlarmReceiver.LaunchWithNotification, map);
        } else {
            Logger2.verbose("push --- bundle is null ,lead to userInfo`s length is 0");
        }
    }

    /**
     * A null listener is ignored and the current one is kept. A new listener is called at once
     * with any deep link already recorded, so it does not matter whether it is registered before
     * or after the intent arrives.
     */
    public void setDeepLinkListener(DeepLinkData.DeepLinkListener listener) {
        if (listener == null) {
            return;
        } else {
            this.deepLinkListener = listener;
        }

        if (this.deepLink != null) {
            this.deepLinkListener.onChange(this.deepLink);
        }
    }

    /**
     * Same rules as setDeepLinkListener: null is ignored, and a stored referrer is delivered right
     * away.
     */
    public void setReferrerListener(ReferrerChangeListener listener) {
        if (listener == null) {
            return;
        } else {
            this.referrerListener = listener;
        }

        if (this.openReferrer != null) {
            this.referrerListener.onOpenReferrerChange(this.openReferrer);
        }
    }

    /**
     * The flag is set after the superclass handles the press, and it stays true until the next
     * onStart.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * If no application context is set yet, this activity becomes it. Otherwise
     * RemoteConfig.enableRestrictUser is called.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BFApplication.getAppContext() == null) {
            BFApplication.setAppContext(this);
        } else {
            RemoteConfig.enableRestrictUser();
        }

        FrameworkHooks.onActivityCreated(this);

        mainHandler = new Handler(getMainLooper());

        handleIntent(getIntent());
        // Exceptions from opening preferences or clearing alarms are swallowed so activity
        // creation continues.
        try {
            // Static, so it is created once per process and shared by every instance.
            if (preferences == null)
                preferences = getSharedPreferences("app", MODE_PRIVATE);

            KSAlarm.clearAllAlarm(this);
        } catch (Exception e) {
        }

        // Screen size is read once here. onConfigurationChanged does not refresh it.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // The changed flag is true only when the store is non-null and its EXTRA_IS_CHANGED entry
        // is true. For example, a null store sends KS.OnRemoteLoadFinished(false).
        configLoadObserver = NotificationCenter.addObserver("bf.commons.config.CONFIG_LOAD_FINISHED", new ConfigLoadListener() {
            @Override
            public void onReceive(String key, ParamStore paramStore) {
                boolean changed = paramStore != null && paramStore.getBoolean(NotificationCenter.EXTRA_IS_CHANGED);
                KS.OnRemoteLoadFinished(changed);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationCenter.removeObserver(configLoadObserver);
        FrameworkHooks.onActivityDestroyed(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger2.debug("onKeyDown ", "onKeyDown: onKeyDown " + keyCode);
        // A repeat count of 0 counts only the first event of a held key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Alarms are cleared on every resume as well as on create, and failures are ignored.
        try {
            KSAlarm.clearAllAlarm(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is reset so each onStop reports only back presses since the activity last
        // became visible.
        backPressed = false;
        // When no application context exists, the session content provider gets
        // METHOD_ON_ACTIVITY_START instead of FrameworkHooks.onActivityStarted.
        if (BFApplication.getAppContext() == null) {
            BFApplication.setAppContext(this);
            ContentProviderCaller.call(getApplicationContext(), SessionUtils.getSessionUri(this), SessionUtils.METHOD_ON_ACTIVITY_START, null, null);
        } else {
            FrameworkHooks.onActivityStarted(this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        FrameworkHooks.onActivityStopped(this, backPressed);
    }

    /**
     * Logs a marker line, then starts the activity. A null intent is dropped silently.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        activity.startActivity(intent);
    }


}
