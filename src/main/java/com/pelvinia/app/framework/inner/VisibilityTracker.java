package com.pelvinia.app.framework.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells whether the app went to the background through the home key: the system's
 * close-system-dialogs broadcast with reason "homekey" while the app is in the foreground.
 */
public class VisibilityTracker {
    private volatile boolean foreground;
    private volatile boolean homeKeyPressed;

    public VisibilityTracker(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (foreground && "homekey".equals(intent.getStringExtra("reason"))) {
                    homeKeyPressed = true;
                }
            }
        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void onForeground() {
        foreground = true;
        homeKeyPressed = false;
    }

    public void onBackground() {
        foreground = false;
    }

    public boolean isHomeKeyPressed() {
        return homeKeyPressed;
    }
}
