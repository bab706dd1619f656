/*
 * Static facade that hands config lookups, each given as a key path, to RemoteConfig2, with
 * default-taking variants for booleans, floats, integers and strings. Only the restrict-user flag
 * is kept here, in a static field.
 */
package com.pelvinia.common.config;

import java.util.List;
import java.util.Map;

public class RemoteConfig {
    /**
     * Only enableRestrictUser sets this, and nothing here clears it, so once it is true it stays
     * true for the life of the class in this process.
     */
    private static boolean restrictUser;

    public static void enableRestrictUser() {
        restrictUser = true;
        // The flag is set before the forced fetch starts, so isRestrictUser already returns true
        // while the fetch runs.
        RemoteConfig2.fetchRemote(true);
    }

    public static boolean exists(String... keyPath) {
        return RemoteConfig2.exists(keyPath);
    }

    public static Map<String, ?> getConfigMap() {
        return RemoteConfig2.getConfigMap();
    }

    public static List<?> getList(String... keyPath) {
        return RemoteConfig2.getList(keyPath);
    }

    public static String getSegmentName() {
        // The segment name is the restrict-user description, not a separate value.
        return RemoteConfig2.getRestrictUserDescription();
    }

    public static String getString(String... keyPath) {
        return RemoteConfig2.getString(keyPath);
    }

    public static boolean isRestrictUser() {
        // Reads only the local flag and does not ask RemoteConfig2.
        return restrictUser;
    }

    public static boolean getBoolean(boolean defaultValue, String... keyPath) {
        return RemoteConfig2.optBoolean(defaultValue, keyPath);
    }

    public static float getFloat(float defaultValue, String... keyPath) {
        return RemoteConfig2.optFloat(defaultValue, keyPath);
    }

    public static int getInteger(int defaultValue, String... keyPath) {
        return RemoteConfig2.optInteger(defaultValue, keyPath);
    }

    public static String getStringOrDefault(String defaultValue, String... keyPath) {
        return RemoteConfig2.optString(defaultValue, keyPath);
    }
}
