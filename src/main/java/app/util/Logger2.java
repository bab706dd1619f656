/*
 * Sends log calls at five levels (verbose, debug, info, warn, error) through one private gate that
 * prints to Android's log only when logging is enabled. Logging is enabled according to the log
 * mode if one is set. Otherwise it depends on whether the application is marked debuggable, which
 * is read from the application info and cached after the first successful check.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pelvinia.app.framework.BFApplication;

public class Logger2 {
    private enum LogMode {NOT_SET, ENABLED, DISABLED};

    private static boolean enabled;
    private static boolean initialized;
    /**
     * While NOT_SET, isEnabled defers to isDebuggable.
     */
    private static LogMode logMode = LogMode.NOT_SET;

    public static void debug(String message) {
        log(Log.DEBUG, "DefaultTag", message);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void log(String message) {
        log(Log.DEBUG, "DefaultTag", message);
    }

    public static void error(String message) {
        log(Log.ERROR, "DefaultTag", message);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    public static void info(String message) {
        log(Log.INFO, "DefaultTag", message);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    /**
     * Computed lazily. If the application context is not available yet, it returns false without
     * caching, so a later call checks again.
     */
    public static boolean isDebuggable() {
        if (initialized) {
            return enabled;
        }

        Context context = BFApplication.getContext();
        if (context == null) {
            return false;
        }

        // Tests the FLAG_DEBUGGABLE bit of the application flags, which is set for debuggable
        // builds.
        enabled = (BFApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        initialized = true;

        return enabled;
    }

    public static boolean isEnabled() {
        if (logMode == LogMode.NOT_SET) {
            return isDebuggable();
        } else {
            return logMode == LogMode.ENABLED;
        }
    }

    /**
     * Every public logging method goes through here, so the same enable check applies to every
     * level.
     */
    private static void log(int level, String tag, String message) {
        if (!isEnabled()) {
            return;
        }
        Log.println(level, tag, message);
    }

    public static void verbose(String message) {
        log(Log.VERBOSE, "DefaultTag", message);
    }

    public static void warn(String message) {
        log(Log.WARN, "DefaultTag", message);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message);
    }
}
