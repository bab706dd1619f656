/*
 * Account-authenticator base activity that reports each start and stop to FrameworkHooks, together
 * with whether the stop followed a back press. The backPressed flag is cleared in onStart and on
 * an initial back key-down, set by onBackPressed, and read in onStop. onDestroy dismisses any
 * dialog held in the field.
 */
package com.pelvinia.app.framework.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

public class BFAccountAuthenticatorActivity extends AccountAuthenticatorActivity {

    protected AlertDialog dialog;

    private boolean backPressed = false;

    /**
     * Clearing the field after dismissing turns a second call into a no-op.
     */
    public void dismissAlertDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // An exception from the superclass back handling is logged as an analytics event and
        // swallowed, and the flag is still set.
        try {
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
        backPressed = false;
        FrameworkHooks.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports true only if onBackPressed ran after the latest start and the latest
        // non-repeated back key-down.
        FrameworkHooks.onActivityStopped(this, backPressed);
    }
}
