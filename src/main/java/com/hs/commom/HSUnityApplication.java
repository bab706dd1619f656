/*
 * Application class that keeps its base context in a static field and initializes the SDK on
 * creation. On Android P and later, it gives WebView a separate data-directory suffix in every
 * process except the main one.
 */
package com.hs.commom;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.common.analytics.AnalyticsDispatcher;
import com.dalralio.framework.json.SdkInitializer;

import app.util.Logger2;

import java.util.Date;

public class HSUnityApplication extends BFApplication {

    public static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The start time in epoch milliseconds is sent with the ContextIsNotNull event when an
        // application context already exists.
        long start = new Date().getTime();

        if (BFApplication.getAppContext() == null) {
            super.attachBaseContext(this);
        } else {
            AnalyticsDispatcher.logEventWithPairs("ContextIsNotNull", "Time", Long.toString(start));
        }

        SdkInitializer.init(this);
        Logger2.debug("onCreate ","onCreate: setIAPStateListener ");

        // Android P and later does not allow processes to share a WebView data directory. Non-main
        // processes use their process name as the suffix, or "NULL" if the name is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            if (!TextUtils.equals(getPackageName(), processName)) {
                processName = TextUtils.isEmpty(processName) ? "NULL" : processName;
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
}
