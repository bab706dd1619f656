/*
 * Handles the broadcast fired by an alarm that KSAlarm set, rebuilding the AlarmElement from the
 * intent's JSON extra and showing it as a notification. When the element's userInfo gives both a
 * big and a small image URL, SendNotification downloads them off the main thread and builds an
 * image notification. Otherwise Utils.setStatusBar posts a plain text notification straight away.
 */
package com.dalralio.framework.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.esotericsoftware.jsonbeans.Json;
import com.dalralio.framework.unity.UnityParams;

import app.util.Logger2;

public class AlarmReceiver extends BroadcastReceiver {

    public static String LaunchWithNotification = "LaunchWithNotification";

    public static String UserInfo = "UserInfo";

    /**
     * The URLs go in this order because SendNotification.doInBackground reads the first as the big
     * image and the second as the small one.
     */
    public static void setNotification(Context ctx, String bigImageUrl, String smallImageUrl, final AlarmElement alarmElement, int iconImage) {

        Logger2.debug("SharpAlarm ", "push --- setNotification setNotification 1111");
        SendNotification notification = new SendNotification(ctx, iconImage, alarmElement);
        notification.execute(bigImageUrl, smallImageUrl);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Json mJson = new Json();
            Log.v("push","push --- " + mJson);
            AlarmElement alarmElement = mJson.fromJson(AlarmElement.class, intent.getStringExtra(AlarmElement.class.getSimpleName()));

            // elements with notifyType -1 are not shown
            if(alarmElement.notifyType == -1){
                return;
            }

            // The drawable is looked up by name; getIdentifier yields 0 when no drawable of that
            // name exists.
            int iconImage = context.getResources().getIdentifier("app_icon_bar", "drawable", context.getPackageName());
            UnityParams userInfo = new UnityParams(alarmElement.userInfo);

            String bigImageUrl = userInfo.getString("BigImage");
            String smallImageUrl = userInfo.getString("SmallImage");

            if (!TextUtils.isEmpty(bigImageUrl) && !TextUtils.isEmpty(smallImageUrl)) {

                setNotification(context, bigImageUrl, smallImageUrl, alarmElement, iconImage);

            } else {
                Utils.setStatusBar(context, iconImage, alarmElement);
            }

        } catch (Exception e) {
            Logger2.debug("SharpAlarm ", "err onReceive:" + e.getMessage());
        }
    }
}
