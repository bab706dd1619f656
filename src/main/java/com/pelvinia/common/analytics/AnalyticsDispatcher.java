/*
 * Analytics calls from any thread pass through here. Each logging method checks GDPR consent and,
 * only when it is ACCEPTED, posts its work onto one shared HandlerThread. From that thread
 * AnalyticsProviderClient forwards the work to AnalyticsProvider, in posting order. The logEvent
 * overloads and logEventWithPairs all end in logEventWithParams. logAppsFlyerEvent first checks
 * the name against a remote-config allow-list, and its posted task writes derived names to the
 * debug log. start and stop call the client directly on the caller's thread, and only start is
 * consent-gated.
 */
package com.pelvinia.common.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.pelvinia.app.framework.GdprConsentManager;
import com.pelvinia.common.config.RemoteConfig;

import app.util.Logger2;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONObject;

/**
 * Implementation of analytics.
 *
 * Events are posted to a handler thread and delivered from there to the analytics content provider.
 */
public class AnalyticsDispatcher {
    /**
     * Created once when the class loads. Because it is public, other code can post onto the same
     * queue and share one ordering with the analytics work.
     */
    public static Handler analyticsHandler;

    static {
        HandlerThread thread = new HandlerThread("framework.Analytics", Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        analyticsHandler = new Handler(thread.getLooper());
    }

    public static Handler getHandler() {
        return analyticsHandler;
    }

    /**
     * Log event with only name.
     */
    public static void logEvent(final String eventName) {
        logEventWithParams(eventName, new HashMap<String, String>());
    }

    /**
     * Same as logEventWithPairs.
     */
    public static void logEvent(final String eventName, String... valuePairs) {
        logEventWithPairs(eventName, valuePairs);
    }

    /**
     * Log event with name and value pairs as string array(optional)
     */
    public static void logEventWithPairs(final String eventName, String... valuePairs) {
        Map<String, String> params = new HashMap<>();
        // A null varargs array yields an empty map, so the event is still logged with no
        // parameters.
        if (valuePairs != null) {
            int index = 0;
            int length = valuePairs.length;

            /*
             * If the size of valuePairs is an odd number, we should skip the last one
             */
            length = (length % 2 == 0) ? length : length - 1;
            // For ("a","1","b"), length drops from 3 to 2, so only a=1 is stored and "b" is
            // ignored. A repeated key keeps its later value.
            while (index < length) {
                params.put(valuePairs[index], valuePairs[index + 1]);
                index = index + 2;
            }
        }
        logEventWithParams(eventName, params);
    }

    /**
     * Log event with name and some parameters (optional)
     */
    public static void logEventWithParams(final String eventId, final Map<String, String> params) {
        // Consent is read at call time, so events logged before consent is accepted are dropped,
        // not queued for later.
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return;
        }

        // The params map is not copied here, unlike in logAppsFlyerEvent, so the caller must leave
        // it unchanged after this call. AnalyticsProviderClient.logEvent also requires it to be
        // Serializable, which the HashMaps built above are.
        analyticsHandler.post(new Runnable() {
            @Override
            public void run() {
                AnalyticsProviderClient.logEvent(eventId, params);
            }
        });
    }

    /**
     * 发送 AppsFlyer 事件
     */
    public static void logAppsFlyerEvent(final String eventName, final Map<String, Object> params) {
        // Names starting with "lib_" skip the allow-list. Other names must be among the first 8
        // entries of libCommons.Analytics.FlyerEvents. eventName must be non-null, because
        // startsWith is called on it.
        if (!eventName.startsWith("lib_")) {
            List<?> names = RemoteConfig.getList("libCommons", "Analytics", "FlyerEvents");
            if (names == null || names.isEmpty()) {
                if (Logger2.isDebuggable()) {
                    Logger2.error("AppsFlyerEvent", "Please add config 'libCommons.Analytics.FlyerEvents' before call logEventToAppsFlyer('" + eventName + "').");
                    // In debuggable builds a missing list fails the JUnit assertion and throws;
                    // otherwise the event is just dropped.
                    Assert.assertTrue("Please add config 'libCommons.Analytics.FlyerEvents' before call logEventToAppsFlyer('" + eventName + "').", false);
                }
                return;
            }

            // 匹配
            int index = 0;
            // index stops at the first match, or reaches names.size() when nothing matches. For
            // example, list [a,b,c] gives 2 for "c" and 3 for "d". Entries must be Strings or the
            // cast throws.
            for (Object name : names) {
                if (TextUtils.equals(eventName, (String) name)) {
                    break;
                }
                index++;
            }

            if (index >= names.size()) {
                if (Logger2.isDebuggable()) {
                    Logger2.error("AppsFlyerEvent", "logEventToAppsFlyer('" + eventName + "') failed. Please add '" + eventName + "' to config 'libCommons.Analytics.FlyerEvents'.");
                }
                return;
            }

            // 只支持配置中的前 8 个事件
            if (index >= 8) {
                if (Logger2.isDebuggable()) {
                    Logger2.error("AppsFlyerEvent", "logEventToAppsFlyer('" + eventName + "') failed. Max size of config 'libCommons.Analytics.FlyerEvents' is 8.");
                }
                return;
            }
        }
        // Consent is checked after the list checks, so configuration errors are still reported
        // while consent is not accepted.
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return;
        }

        // copy the parameters
        final Map<String, Object> copiedParams = new HashMap<>();
        // The copy is taken now because the task reads it later on another thread; a null params
        // map becomes an empty copy.
        if (params != null) {
            copiedParams.putAll(params);
        }

        analyticsHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(eventName)) {
                    if (copiedParams != null && !copiedParams.isEmpty()) {
                        // One name is derived per entry: eventName, plus "_key" if the key is
                        // non-empty, plus "_value" if the value's text is non-empty. For example,
                        // "buy" with {sku: "gold"} gives "buy_sku_gold", and with {sku: null}
                        // gives "buy_sku".
                        for (Map.Entry<String, Object> value : copiedParams.entrySet()) {
                            String eventID = eventName;
                            if (!TextUtils.isEmpty(value.getKey())) {
                                eventID = eventID + "_" + value.getKey();
                            }
                            if (value.getValue() != null && !TextUtils.isEmpty(value.getValue().toString())) {
                                eventID = eventID + "_" + value.getValue();
                            }
                            Logger2.debug("event name = " + eventID);
                            Logger2.debug("AppsFlyerPublisher", eventID + ": " + new JSONObject(copiedParams));
                        }
                    } else {
                        Logger2.debug("event name = " + eventName);
                        Logger2.debug("AppsFlyerPublisher", eventName);
                    }
                } else {
                    Logger2.debug("event name is empty!");
                }
            }
        });
    }

    /**
     * Log event for FB.
     */
    public static void logFbEvent(final String eventName, final Bundle parameters) {
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return;
        }

        analyticsHandler.post(new Runnable() {
            @Override
            public void run() {
                AnalyticsProviderClient.logFbEvent(eventName, parameters);
            }
        });
    }

    /**
     * Log event for FB purchase.
     */
    public static void logFbPurchase(final String productIdentifier, final BigDecimal purchaseAmount) {
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return;
        }

        analyticsHandler.post(new Runnable() {
            @Override
            public void run() {
                AnalyticsProviderClient.logFbPurchase(productIdentifier, purchaseAmount);
            }
        });
    }

    /**
     * Start analytics.
     */
    public static void start() {
        // Unlike the log methods, this calls the client synchronously on the current thread.
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return;
        }

        AnalyticsProviderClient.start();
    }

    /**
     * Stop analytics.
     */
    public static void stop() {
        // Not gated here, but AnalyticsProvider.call itself returns early when consent is not
        // accepted.
        AnalyticsProviderClient.stop();
    }
}
