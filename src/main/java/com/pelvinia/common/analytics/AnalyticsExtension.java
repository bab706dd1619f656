package com.pelvinia.common.analytics;

import java.util.Map;

/**
 * Hook points AnalyticsManager calls around its publishers. This app installs no extension, so
 * they do nothing.
 */
public class AnalyticsExtension {
    public static void beforeLogEvent(String eventId, Map<String, String> params, Map<String, String> eventValue) {
        // do nothing..
    }

    public static void prepare() {
        // do nothing..
    }

    public static void start() {
        // do nothing..
    }

    public static void afterStart() {
        // do nothing..
    }

    public static void stop() {
        // do nothing..
    }
}
