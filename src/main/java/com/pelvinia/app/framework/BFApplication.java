package com.pelvinia.app.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import app.util.ContentProviderCaller;

import java.util.List;
import java.util.UUID;

/**
 * Application base of the framework: keeps the application for static access and starts the
 * framework parts that nothing else starts.
 */
public class BFApplication extends Application {
    private static BFApplication application;
    private static Context appContext;
    private static String processName;

    /**
     * The application; null only before the system attaches its base context.
     */
    public static Context getContext() {
        return application;
    }

    /**
     * The context installed by the application or, when it installed none, by the first activity.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * A new random id, for when no advertising id can be had. AdvertisingUtils keeps the id it
     * gets.
     */
    public static String getFallbackUniqueId() {
        return UUID.randomUUID().toString();
    }

    public static String getProcessName() {
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            }
            if (TextUtils.isEmpty(processName) && application != null) {
                ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (info.pid == Process.myPid()) {
                            processName = info.processName;
                        }
                    }
                }
            }
        }
        return processName;
    }

    public static boolean isMainProcess() {
        return application != null && TextUtils.equals(application.getPackageName(), getProcessName());
    }

    /**
     * The system's call attaches the base context. A later call, as HSUnityApplication.onCreate
     * makes, installs the given context as the app context instead of attaching again.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if (getBaseContext() == null) {
            super.attachBaseContext(base);
            application = this;
        } else {
            setAppContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContentProviderCaller.markFailureTime();
        GdprConsentManager.init();
    }
}
