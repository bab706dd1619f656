/*
 * The caller side of the analytics provider. Each static method packs its arguments into a Bundle
 * under the EXTRA_* keys that AnalyticsProvider.call reads. It then calls ContentProviderCaller
 * with the matching METHOD_* name. The URI comes from the application context's package name, so
 * calls target this app's own provider authority.
 */
package com.pelvinia.common.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvinia.app.framework.BFApplication;

import app.util.ContentProviderCaller;
import app.util.Logger2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import junit.framework.Assert;

/**
 * App Framework 分析组件, 通过 ContentProvider 把事件交给 {@link AnalyticsProvider}.
 */
public class AnalyticsProviderClient {
    private static Uri getAnalyticsUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".framework_analytics");
    }

    public static void logEvent(String eventId, Map<String, String> eventValue) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_EVENT_ID", eventId);
        // A null map fails this test too. In debuggable builds the assertion throws; otherwise the
        // event is silently dropped.
        if (eventValue instanceof Serializable) {
            bundle.putSerializable("EXTRA_EVENT_VALUE", (Serializable) eventValue);
        } else {
            if (Logger2.isDebuggable()) {
                Assert.assertTrue("Arg 2 eventValue map must be instanceof Serializable. (Event: " + eventId + ")", false);
            }
            return;
        }
        ContentProviderCaller.call(getAnalyticsUri(BFApplication.getContext()), "METHOD_LOG_EVENT", null, bundle);
    }

    public static void logFbEvent(String eventName, Bundle eventValue) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_EVENT_NAME", eventName);
        bundle.putBundle("EXTRA_EVENT_VALUE", eventValue);
        ContentProviderCaller.call(getAnalyticsUri(BFApplication.getContext()), "METHOD_LOG_FB_EVENT", null, bundle);
    }

    public static void logFbPurchase(String productIdentifier, BigDecimal purchaseAmount) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_PRODUCT_IDENTIFIER", productIdentifier);
        // BigDecimal is Serializable, and the provider casts it back from EXTRA_PURCHASE_AMOUNT.
        bundle.putSerializable("EXTRA_PURCHASE_AMOUNT", purchaseAmount);
        ContentProviderCaller.call(getAnalyticsUri(BFApplication.getContext()), "METHOD_LOG_FB_IAP_USD_PURCHASE_EVENT", null, bundle);
    }

    public static void start() {
        // Null extras are passed because the provider's start and stop branches read none.
        ContentProviderCaller.call(getAnalyticsUri(BFApplication.getContext()), "METHOD_START", null, null);
    }

    public static void stop() {
        ContentProviderCaller.call(getAnalyticsUri(BFApplication.getContext()), "METHOD_STOP", null, null);
    }
}
