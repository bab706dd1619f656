package com.pelvinia.app.framework;

import android.app.Application;

import app.util.LaunchTracker;

/**
 * Framework work tied to the session lifecycle.
 */
public class FrameworkLifecycle {
    /**
     * Called by SessionManager at each session start. LaunchTracker loads launch info once per
     * process.
     */
    public static void onSessionStart() {
        LaunchTracker.start((Application) BFApplication.getContext());
    }
}
