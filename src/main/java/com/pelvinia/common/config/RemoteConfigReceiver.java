/*
 * Starts a non-forced remote config fetch when a session-start broadcast arrives and ignores every
 * other action.
 */
package com.pelvinia.common.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logger2;

public class RemoteConfigReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("bf.diverse.session.SESSION_START".equals(intent.getAction())) {
            Logger2.info("RemoteConfigReceiver", "onReceive(), receive BF_DIVERSE_SESSION_START");
            // Passes false, unlike the forced fetch made by RemoteConfig.enableRestrictUser.
            RemoteConfig2.fetchRemote(false);
        }
    }
}
