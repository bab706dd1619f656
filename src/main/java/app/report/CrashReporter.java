/*
 * Writes messages and full exception stack traces through Logger2 at error level, under one tag.
 */
package app.report;

import android.util.Log;

import app.util.Logger2;

/**
 * Records non-fatal problems in the log.
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";

    public static void log(String message) {
        Logger2.error(TAG, message);
    }

    public static void logException(Exception exception) {
        Logger2.error(TAG, Log.getStackTraceString(exception));
    }
}
