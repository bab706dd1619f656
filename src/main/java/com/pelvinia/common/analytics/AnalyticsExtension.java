package com.pelvinia.common.analytics;

import java.util.Map;

/**
 * Hook points AnalyticsManager calls around its publishers. This app installs no extension, so
 * they do nothing.
 */
public class AnalyticsExtension {
    public static void beforeLogEvent(String eventId, Map<String, String> params, Map<String, String> eventValue) {
    }

    public static void prepare() {
    }

    public static void start() {
    }

    public static void afterStart() {
    }

    public static void stop() {
    }
}
