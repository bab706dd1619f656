package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's logger, which its build tool calls from the code it wraps: it logs the
 * message.
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
