/*
 * Logs and then forces the current session to end through SessionUtils.forceEndSession, which
 * reaches SessionManager.forceEndSession via the session provider; SessionManager's delayed-end
 * alarm broadcasts ACTION_PENDING_SESSION_END to this package.
 */
package com.pelvinia.app.framework.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logger2;

/**
 * 会话落后结束的广播接收器
 */
public class PendingSessionEndReceiver extends BroadcastReceiver {

    public PendingSessionEndReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("SessionMgr", "Trigger Session_end from AlarmManager");
        SessionUtils.forceEndSession();
    }
}
