/*
 * Preference-screen activity base that reports start and stop to FrameworkHooks. backPressed is
 * set by onBackPressed, cleared by onStart and an initial back key-down, and passed with the stop.
 * Superclass back exceptions become an analytics event, and onDestroy dismisses any held dialog.
 */
package com.pelvinia.app.framework.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

public class BFPreferenceActivity extends PreferenceActivity {

    protected AlertDialog dialog;
    /**
     * Has no initializer, so it starts at the boolean default of false.
     */
    private boolean backPressed;

	/**
	 * Nulls the field once the dialog is dismissed, so repeat calls do nothing.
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
        // Set even when the superclass back handling threw and was swallowed above.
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
		// Passes true only if onBackPressed ran after the latest reset in onStart or onKeyDown.
		FrameworkHooks.onActivityStopped(this, backPressed);
	}
}
