/*
 * Native activity base that reports start and stop to FrameworkHooks, including with the stop
 * whether onBackPressed ran since the latest start or initial back key-down. Superclass back
 * failures are logged as an analytics event, and onDestroy dismisses any held dialog.
 */
package com.pelvinia.app.framework.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

/**
 * Suppresses lint's NewApi check for the whole class.
 */
@SuppressLint("NewApi")
public class BFNativeActivity extends NativeActivity {

    protected AlertDialog dialog;
	private boolean backPressed = false;
	
	/**
	 * Nulling the field after dismissal turns later calls into no-ops.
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
        // Set after the try, so the press counts even if the superclass threw.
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
		// Cleared before the hook so a back press from a previous visible period is not reported.
		backPressed = false;
		FrameworkHooks.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FrameworkHooks.onActivityStopped(this, backPressed);
	}
}
