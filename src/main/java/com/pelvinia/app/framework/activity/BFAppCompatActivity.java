/*
 * AppCompat activity base that reports start and stop to FrameworkHooks with a flag saying whether
 * onBackPressed ran since the latest start or initial back key-down. onDestroy also dismisses any
 * held dialog.
 */
package com.pelvinia.app.framework.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvinia.app.framework.FrameworkHooks;
import com.pelvinia.common.analytics.AnalyticsDispatcher;

public class BFAppCompatActivity extends AppCompatActivity {

	private AlertDialog dialog;
	private boolean backPressed = false;
	
	public void dismissAlertDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

    @Override
    public void onBackPressed() {
        // Superclass back handling that throws is caught and counted as an analytics event, and
        // the flag is still set afterwards.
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
		// Key repeats from a held back key leave the flag alone, and only the first key-down
		// clears it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backPressed = false;
		}
		return super.onKeyDown(keyCode, event);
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
		// Passes true only if onBackPressed ran after the latest reset.
		FrameworkHooks.onActivityStopped(this, backPressed);
	}
	
}
