/*
 * Expandable-list activity base that reports start and stop to FrameworkHooks and includes with
 * the stop whether onBackPressed ran since the flag was last cleared. The flag is cleared in
 * onStart and on an initial back key-down. onDestroy dismisses any dialog held in the protected
 * field.
 */
package com.pelvinia.app.framework.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

public class BFExpandableListActivity extends ExpandableListActivity {

    protected AlertDialog dialog;
    private boolean backPressed = false;

    /**
     * Nulling the field makes repeated calls harmless.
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
            // If the superclass back handling throws, the exception is logged as an analytics
            // event and not rethrown.
            super.onBackPressed();
        } catch (Exception e) {
            AnalyticsDispatcher.logEvent("onBackPressedCrash");
            e.printStackTrace();
        }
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
        // Clearing the flag before the hook keeps a back press from a previous visible period out
        // of the next stop report.
        backPressed = false;
        FrameworkHooks.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FrameworkHooks.onActivityStopped(this, backPressed);
    }
}
