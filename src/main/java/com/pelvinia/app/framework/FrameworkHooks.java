/*
 * Static entry point that the base activities call at each lifecycle step. Start and stop pass the
 * activity on to SessionUtils, create and destroy do nothing, and the four session getters return
 * SessionUtils values unchanged.
 */
package com.pelvinia.app.framework;

import android.app.Activity;

import com.pelvinia.app.framework.inner.SessionUtils;

public class FrameworkHooks {
    /**
     * The lifecycle hooks lock on this class, so start and stop calls from different threads run
     * one at a time. The getters below take no lock.
     */
    public static synchronized void onActivityStarted(Activity activity) {
        SessionUtils.onActivityStart(activity);
    }

    public static synchronized void onActivityStopped(Activity activity, boolean backPressed) {
        SessionUtils.onActivityStop(activity, backPressed);
    }

    public static synchronized void onActivityCreated(Activity activity) {
        // do nothing..
    }

    public static synchronized void onActivityDestroyed(Activity activity) {
        // do nothing..
    }

    public static int getCurrentSessionId() {
        return SessionUtils.getCurrentSessionId();
    }

    public static long getFirstSessionStartTime() {
        return SessionUtils.getFirstSessionStartTime();
    }

    public static float getTotalUsageSeconds() {
        return SessionUtils.getTotalUsageSeconds();
    }

    public static boolean isSessionStarted() {
        return SessionUtils.isSessionStarted();
    }
}
