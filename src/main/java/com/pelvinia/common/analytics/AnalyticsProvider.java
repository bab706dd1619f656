/*
 * AnalyticsProviderClient calls call() with a method name and extras, and this provider maps each
 * recognised name to an AnalyticsManager method. The manager is created lazily on the first call
 * made with consent accepted, not in onCreate. The query, insert, update, delete and getType
 * methods return null or 0 and do nothing else.
 */
package com.pelvinia.common.analytics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pelvinia.app.framework.GdprConsentManager;

import java.math.BigDecimal;
import java.util.Map;

public class AnalyticsProvider extends ContentProvider {

    private AnalyticsManager analyticsManager;
    /**
     * volatile lets call() test the flag without locking. Because the manager is assigned before
     * the flag is set, a thread that sees true also sees the manager.
     */
    private volatile boolean initialized = false;

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized void ensureInitialized() {
        // The check is repeated under the lock so two concurrent first calls build only one
        // manager and register only one receiver.
        if (!initialized) {
            analyticsManager = new AnalyticsManager(getContext());
            initialized = true;
        }
    }

    @Nullable
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Without consent every method, including METHOD_STOP, returns an empty Bundle, and the
        // manager is not created.
        if (GdprConsentManager.getConsentState() != GdprConsentManager.ConsentState.ACCEPTED) {
            return new Bundle();
        }

        if (!initialized) {
            ensureInitialized();
        }

        if ("METHOD_START".equals(method)) {
            analyticsManager.start(getContext());

        } else if("METHOD_STOP".equals(method)) {
            analyticsManager.stop();

        } else if ("METHOD_LOG_EVENT".equals(method)) {
            // METHOD_START and METHOD_STOP arrive with null extras and never read them, but each
            // logging branch needs non-null extras.
            String eventId = extras.getString("EXTRA_EVENT_ID");
            Map<String, String> params = (Map<String, String>) extras.getSerializable("EXTRA_EVENT_VALUE");
            analyticsManager.logEvent(eventId, params);

        } else if ("METHOD_LOG_FB_EVENT".equals(method)) {
            String eventName = extras.getString("EXTRA_EVENT_NAME");
            // Both keys select the value-plus-params call, and one key alone selects the matching
            // single variant. AnalyticsProviderClient.logFbEvent always puts EXTRA_EVENT_VALUE,
            // even a null Bundle, so containsKey is true and its calls take a params branch.
            if (extras.containsKey("EXTRA_EVENT_VALUE") && extras.containsKey("EXTRA_VALUE_TO_SUM")) {
                analyticsManager.logFbValueEventWithParams(eventName, extras.getDouble("EXTRA_VALUE_TO_SUM"), extras.getBundle("EXTRA_EVENT_VALUE"));
            } else if (extras.containsKey("EXTRA_EVENT_VALUE")) {
                analyticsManager.logFbEventWithParams(eventName, extras.getBundle("EXTRA_EVENT_VALUE"));
            } else if (extras.containsKey("EXTRA_VALUE_TO_SUM")) {
                analyticsManager.logFbValueEvent(eventName, extras.getDouble("EXTRA_VALUE_TO_SUM"));
            } else {
                analyticsManager.logFbEvent(eventName);
            }

        } else if ("METHOD_LOG_FB_IAP_USD_PURCHASE_EVENT".equals(method)) {
            String productId = extras.getString("EXTRA_PRODUCT_IDENTIFIER");
            BigDecimal amount = (BigDecimal) extras.getSerializable("EXTRA_PURCHASE_AMOUNT");
            analyticsManager.logFbPurchase(productId, amount);

        } else if ("METHOD_LOG_FB_LOGIN_EVENT".equals(method)) {
            analyticsManager.logFbLogin(extras.getBundle("EXTRA_EVENT_VALUE"));

        } else if ("METHOD_LOG_FB_SPENT_CREDITS_EVENT".equals(method)) {
            analyticsManager.logFbSpentCredits(extras.getBundle("EXTRA_EVENT_VALUE"), extras.getDouble("EXTRA_CREDITS"));
        } else if ("METHOD_START_FLURRY".equals(method)) {
            analyticsManager.startFlurry(getContext());
        } else if ("METHOD_STOP_FLURRY".equals(method)) {
            analyticsManager.stopFlurry();
        }

        // An unrecognised method name matches no branch and gets the same empty Bundle.
        return new Bundle();
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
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

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
