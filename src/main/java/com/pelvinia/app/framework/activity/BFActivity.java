/*
 * Plain activity base that sends start and stop to FrameworkHooks. It tracks in backPressed
 * whether a back press came after the latest start or initial back key-down, and passes that flag
 * with the stop. A failing superclass back handler is recorded as an analytics event instead of
 * propagating.
 */
package com.pelvinia.app.framework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

public class BFActivity extends Activity {

    private AlertDialog dialog;
    private boolean backPressed = false;

    /**
     * Does nothing when no dialog is held, and nulls the field so the dialog is dismissed at most
     * once.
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
        // Set even when the superclass threw, so onStop still sees the back press.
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
        // Reset before the hook so a back press from an earlier visible period is not reported at
        // the next stop.
        backPressed = false;
        FrameworkHooks.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FrameworkHooks.onActivityStopped(this, backPressed);
    }

}
