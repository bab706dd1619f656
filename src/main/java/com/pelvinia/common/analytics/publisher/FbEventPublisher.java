/*
 * Wraps one AppEventsLogger, created on first use, which every logging method and stop fetch
 * through getLogger. The first getLogger call initializes the Facebook SDK with the application if
 * it isn't initialized yet, turns on app-event logging in debuggable builds, and builds the
 * logger; later calls reuse it. start runs that setup, then turns on app-event tracking for the
 * application.
 */
package com.pelvinia.common.analytics.publisher;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.pelvinia.app.framework.BFApplication;

import app.util.Logger2;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Hands events to Facebook's app events. The SDK takes its app id and client token from the
 * manifest's meta-data.
 */
public class FbEventPublisher {
    private AppEventsLogger logger;

    public void start(Context context) {
        // Called first so that the SDK is initialized before activateApp uses it.
        getLogger();
        AppEventsLogger.activateApp((Application) context.getApplicationContext());
    }

    /**
     * Sends the events still held.
     */
    public void stop() {
        getLogger().flush();
    }

    public void logEvent(String eventName) {
        getLogger().logEvent(eventName);
    }

    public void logEventWithParams(String eventName, Bundle parameters) {
        getLogger().logEvent(eventName, parameters);
    }

    public void logValueEvent(String eventName, double valueToSum) {
        getLogger().logEvent(eventName, valueToSum);
    }

    public void logValueEventWithParams(String eventName, double valueToSum, Bundle parameters) {
        getLogger().logEvent(eventName, valueToSum, parameters);
    }

    /**
     * A purchase in USD of the given product.
     */
    public void logPurchase(String productIdentifier, BigDecimal amount) {
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productIdentifier);
        // amount is taken as a USD value, and the product id goes along as the content-id
        // parameter.
        getLogger().logPurchase(amount, Currency.getInstance("USD"), parameters);
    }

    public void logLogin(Bundle parameters) {
        // Reported as the standard completed-registration event.
        getLogger().logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
    }

    public void logSpentCredits(Bundle parameters, double creditsUsed) {
        // creditsUsed becomes the event's valueToSum.
        getLogger().logEvent(AppEventsConstants.EVENT_NAME_SPENT_CREDITS, creditsUsed, parameters);
    }

    /**
     * Starts the SDK on first use; debug builds log each app event under "FacebookSDK.AppEvents".
     */
    private synchronized AppEventsLogger getLogger() {
        // The method is synchronized, so two first calls on different threads still build a single
        // logger.
        if (logger == null) {
            Context context = BFApplication.getContext();
            // Skips sdkInitialize when the SDK was already initialized elsewhere.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(context);
            }
            if (Logger2.isDebuggable()) {
                FacebookSdk.setIsDebugEnabled(true);
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            }
            logger = AppEventsLogger.newLogger(context);
        }
        return logger;
    }
}
