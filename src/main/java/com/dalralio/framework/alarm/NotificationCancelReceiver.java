/*
 * Runs when a notification posted by SendNotification or Utils.setStatusBar is dismissed, since
 * both attach this receiver as their delete intent. It rebuilds the AlarmElement from the JSON
 * extra and reports a "PushIsCanceled" event through EventReporter.
 */
package com.dalralio.framework.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.esotericsoftware.jsonbeans.Json;
import com.dalralio.framework.EventReporter;
import com.dalralio.framework.unity.UnityMessage;

import app.util.Logger2;

public class NotificationCancelReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.log("push --- --======NotificationCancelReceiver======------");
        try {
            final Bundle bundle = intent.getExtras();

            if (bundle == null) {
                Logger2.log("push --- bundle is null");
                return;
            }

            String bundleString = "";
            // A failure reading the extra is only logged; the emptiness check below then ends the
            // call.
            try {
                bundleString = bundle.getString(AlarmElement.class.getSimpleName());
            } catch (Exception e) {
                Logger2.log("push --- cancel erro : " + e.getMessage());
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(bundleString)) {
                Logger2.log("push --- bundle.getString: is null");
                return;
            }

            Json json = new Json();
            AlarmElement alarmElement = json.fromJson(AlarmElement.class, bundleString);
            UnityMessage msg = new UnityMessage("SendEsEventForNativePlatform").put("name", "PushIsCanceled");

            // GetPushData returns an empty object on a JSON error, and sendReport skips empty
            // reports, so in that case nothing is sent.
            EventReporter.getInstance().sendReport(Utils.GetPushData(alarmElement, msg));

        } catch (Exception e) {

            Logger2.log("push --- NotificationCancelReceiver " + e.getMessage());
            e.printStackTrace();
        }

    }
}
