/*
 * Lives inside AnalyticsProvider and drives two publishers. Generic events get shared parameters
 * added and go to FlurryEventPublisher, while the Fb* calls pass straight to FbEventPublisher. The
 * constructor registers a receiver for the config-loaded broadcast, which stores a random yes/no
 * flag for sending Flyer events while that preference key is absent. start, stop, startFlurry and
 * stopFlurry share this instance's lock and call the publishers and AnalyticsExtension hooks in a
 * fixed order.
 */
package com.pelvinia.common.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.toolkit.commons.system.PermissionUtils;
import app.util.Logger2;

import com.pelvinia.common.analytics.publisher.FbEventPublisher;
import com.pelvinia.common.analytics.publisher.FlurryEventPublisher;
import com.pelvinia.common.config.RemoteConfig;
import com.pelvinia.common.preference.SharedPreferenceStore;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * 分析管理类, 管理数据分析
 */
public class AnalyticsManager {
    private FbEventPublisher fbAnalytics = new FbEventPublisher();
    private FlurryEventPublisher flurryAnalytics;

    public AnalyticsManager(Context context) {
        // The Flurry publisher needs the context, so it is built here rather than in its field
        // initializer.
        flurryAnalytics = new FlurryEventPublisher(context);

        IntentFilter intentFilter = new IntentFilter("bf.commons.config.CONFIG_LOAD_FINISHED");
        // Only broadcasts sent with the permission from PermissionUtils.getBroadcastPermission
        // reach this receiver.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 配置加载完成后, 按配置的概率决定一次是否发送 Flyer 事件
                if (!SharedPreferenceStore.getInstance().contains("com.ihs.should.send.flyer")) {
                    // The decision is made once: after the key exists, later broadcasts leave it
                    // alone. nextInt(100) yields 0–99, so the default of 100 always stores true
                    // and 0 always stores false. A value of 30 stores true for draws 0–29, about
                    // 30% of the time.
                    int random = new Random(System.currentTimeMillis()).nextInt(100);
                    int probability = RemoteConfig.getInteger(100, "libCommons", "Analytics", "FlyerSendProbability");
                    SharedPreferenceStore.getInstance().putBoolean("com.ihs.should.send.flyer", (random < probability));
                }
            }
        }, intentFilter, PermissionUtils.getBroadcastPermission(context), null);
    }

    public void logEvent(String eventId, Map<String, String> eventValue) {
        // 添加公共参数
        Map<String, String> params = new HashMap<>();
        params.put("UserSegment", RemoteConfig.getStringOrDefault("NormalUser", "SegmentName"));
        params.put("3rdChannel", RemoteConfig.getStringOrDefault("GP", "libCommons", "Market", "3rdChannel"));

        // The hook runs before the merge, so anything it adds to params counts against the
        // 10-entry limit below.
        AnalyticsExtension.beforeLogEvent(eventId, params, eventValue);

        if (eventValue != null && eventValue.size() > 0) {
            // 从 eventValue 中取参放进 params, 最多不超过 10 个参数
            int count = 10 - params.size();
            Iterator<Map.Entry<String, String>> it = eventValue.entrySet().iterator();
            while (it.hasNext() && count > 0) {
                Map.Entry<String, String> entry = it.next();
                params.put(entry.getKey(), entry.getValue());
                count--;
            }

            // 如果 params > 10, 提示
            if (it.hasNext()) {
                Logger2.error("Analytics", "Too many params. params > 10.");
            }
        }

        flurryAnalytics.logEvent(eventId, params);
    }

    public void logFbEvent(String eventName) {
        fbAnalytics.logEvent(eventName);
    }

    public void logFbValueEvent(String eventName, double valueToSum) {
        fbAnalytics.logValueEvent(eventName, valueToSum);
    }

    public void logFbValueEventWithParams(String eventName, double valueToSum, Bundle parameters) {
        fbAnalytics.logValueEventWithParams(eventName, valueToSum, parameters);
    }

    public void logFbEventWithParams(String eventName, Bundle parameters) {
        fbAnalytics.logEventWithParams(eventName, parameters);
    }

    public void logFbPurchase(String productIdentifier, BigDecimal purchaseAmount) {
        fbAnalytics.logPurchase(productIdentifier, purchaseAmount);
    }

    public void logFbLogin(Bundle params) {
        fbAnalytics.logLogin(params);
    }

    public void logFbSpentCredits(Bundle params, double creditsUsed) {
        fbAnalytics.logSpentCredits(params, creditsUsed);
    }

    /**
     * Order is Facebook, then Flurry, then the extension hooks prepare, start and afterStart.
     * stop stops the extension first. Synchronized so that start and stop arriving on different
     * binder threads do not interleave.
     */
    public synchronized void start(Context context) {
        Logger2.info("Analytics", "start() start, thread id = " + Thread.currentThread().getId());
        fbAnalytics.start(context);

        flurryAnalytics.start(context);
        AnalyticsExtension.prepare();
        AnalyticsExtension.start();
        AnalyticsExtension.afterStart();

        Logger2.info("Analytics", "start() stop, thread id = " + Thread.currentThread().getId());
    }

    /**
     * startFlurry and stopFlurry touch only Flurry and share the lock with start and stop.
     */
    public synchronized void startFlurry(Context context) {
        Logger2.info("Analytics", "startFlurry() start, thread id = " + Thread.currentThread().getId());
        flurryAnalytics.start(context);
        Logger2.info("Analytics", "startFlurry() stop, thread id = " + Thread.currentThread().getId());
    }

    /**
     * The extension is stopped before the publishers, the reverse of start, where it starts after
     * them.
     */
    public synchronized void stop() {
        Logger2.info("Analytics", "stop() start, thread id = " + Thread.currentThread().getId());
        AnalyticsExtension.stop();
        fbAnalytics.stop();
        flurryAnalytics.stop();
        Logger2.info("Analytics", "stop() stop, thread id = " + Thread.currentThread().getId());
    }

    public synchronized void stopFlurry() {
        Logger2.info("Analytics", "stopFlurry() start, thread id = " + Thread.currentThread().getId());
        flurryAnalytics.stop();
        Logger2.info("Analytics", "stopFlurry() stop, thread id = " + Thread.currentThread().getId());
    }
}
