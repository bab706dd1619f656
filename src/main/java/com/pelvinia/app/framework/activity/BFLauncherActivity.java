/*
 * Launcher-list activity base that reports start and stop to FrameworkHooks. backPressed records
 * whether onBackPressed ran since the flag was last cleared, and that value goes with the stop
 * report. Exceptions from the superclass back handling are logged as an analytics event and
 * swallowed, and onDestroy dismisses any dialog held in the field.
 */
package com.pelvinia.app.framework.activity;

import android.app.AlertDialog;
import android.app.LauncherActivity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

public class BFLauncherActivity extends LauncherActivity {

    protected AlertDialog dialog;
    private boolean backPressed = false;

    /**
     * Nulls the field after dismissing, so a second call finds nothing to dismiss.
     */
    public void dismissAlertDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            AnalyticsDispatcher.logEvent("onBackPressedCrash");
            e.printStackTrace();
        }
        // Set whether or not the superclass call succeeded.
        backPressed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameworkHooks.onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissAlertDialog();
        FrameworkHooks.onActivityDestroyed(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cleared on start and on the first back key-down, not on the repeats a held key produces.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before the start hook so the next stop does not report a back press from an
        // earlier visible period.
        backPressed = false;
        FrameworkHooks.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // True only when onBackPressed came after the latest start and the latest initial back
        // key-down.
        FrameworkHooks.onActivityStopped(this, backPressed);
    }
}
