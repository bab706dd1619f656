/*
 * Sends analytics to Flurry. The constructor builds the agent with the configured key, and turns
 * Flurry's own logging on only in debuggable builds. start and stop open and close a session, and
 * logEvent records one event with its string parameters.
 */
package com.pelvinia.common.analytics.publisher;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.pelvinia.common.config.RemoteConfig;

import app.util.Logger2;

import java.util.Map;

/**
 * Hands events and sessions to Flurry. The API key is the config's
 * libCommons.Analytics.Flurry.ApiKey.
 */
public class FlurryEventPublisher {
    private static final String TAG = "FlurryEventPublisher";
    private final Context context;

    public FlurryEventPublisher(Context context) {
        // Only the application context is kept, and that is the context build and stop use.
        this.context = context.getApplicationContext();
        new FlurryAgent.Builder()
                .withLogEnabled(Logger2.isDebuggable())
                .build(this.context, RemoteConfig.getString("libCommons", "Analytics", "Flurry", "ApiKey"));
    }

    public void start(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public void stop() {
        FlurryAgent.onEndSession(context);
    }

    public void logEvent(String eventId, Map<String, String> params) {
        FlurryEventRecordStatus status = FlurryAgent.logEvent(eventId, params);
        // The line reads "eventId params: status" with the map's toString, such as "Spin
        // {bet=100}: " followed by the record status; KSTest matches the logs against this shape.
        Logger2.debug(TAG, eventId + " " + params + ": " + status);
    }
}
