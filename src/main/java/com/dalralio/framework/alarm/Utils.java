/*
 * Shared notification helpers for alarms. GetPushData turns an AlarmElement and a message into the
 * report body that EventReporter sends. setStatusBar posts a plain text notification that opens
 * MainActivity when tapped and reports a dismissal to NotificationCancelReceiver. setStatusBar
 * keeps the ID it last used in the static notificationID field.
 */
package com.dalralio.framework.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dalralio.framework.EventReporter;
import com.dalralio.framework.unity.UnityMessage;
import com.dalralio.framework.unity.UnityParams;

import app.util.Logger2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Rewritten by each setStatusBar call before use, so it holds the ID of the last notification
     * posted.
     */
    static int notificationID = 34967;

    /**
     * The result has the shape {mid, app_id, sesn_id, data: [message]}, where the message is msg's
     * JSON with an added extra.event object describing the push. Only JSONException is caught, and
     * it returns the empty object; any other exception reaches the caller.
     */
    public static JSONObject GetPushData(AlarmElement alarmElement,UnityMessage msg) {

        JSONObject pushInfo = new JSONObject();

        try {

            UnityParams userInfo = new UnityParams(alarmElement.userInfo);

            JSONObject event = new JSONObject();
            // Times are written in UTC with a literal Z, so a startTime of 0 gives
            // "1970-01-01T00:00:00Z".
            SimpleDateFormat mDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            mDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            // This is the time the report is built, so for a dismissal report it records the
            // moment of dismissal.
            event.put("PushDisplayTime", mDateTime.format(new Date(System.currentTimeMillis())));

            event.put("Type", userInfo.getString("Type"));
            event.put("ShowText", userInfo.getString("AlertBody"));

            // Award and StatusBonus are included only when positive; zero or negative values are
            // left out.
            if (userInfo.getLong("Award") > 0) {
                event.put("baseReward", userInfo.getLong("Award"));
            }

            if (userInfo.getLong("StatusBonus") > 0) {
                event.put("statusBonus", userInfo.getLong("StatusBonus"));
            }

            // Each image URL is added only when it is non-empty.
            if (!TextUtils.isEmpty(userInfo.getString("BigImage"))) {
                event.put("BigImage", userInfo.getString("BigImage"));
            }

            if (!TextUtils.isEmpty(userInfo.getString("SmallImage"))) {
                event.put("SmallImage", userInfo.getString("SmallImage"));
            }

            event.put("PushStartTime", mDateTime.format(new Date(alarmElement.startTime)));
            event.put("currentPlan", userInfo.getString("currentPlan"));

            JSONObject extra = new JSONObject();
            extra.put("event",event);

            JSONObject content = new JSONObject(msg.toJson());
            content.put("extra",extra);

            JSONArray sendRequests = new JSONArray();
            sendRequests.put(content);

            // only handed out once complete, otherwise the empty object is returned
            JSONObject info = new JSONObject();
            info.put("mid",userInfo.getString("mid"));
            info.put("app_id",userInfo.getInt("app_id"));
            info.put("sesn_id",userInfo.getString("sesn_id"));
            info.put("data",sendRequests);
            pushInfo = info;


        } catch (JSONException e) {
            e.printStackTrace();

            Logger2.verbose("push ---   : " + e.getMessage());
        }

        return pushInfo;

    }

    public static void setStatusBar(Context context, int iconImage, AlarmElement alarmElement) {
        try {
            notificationID = 34967; //use 34967 for all notifications except award and machine push
                                    //use 34968 for award and machine push

            UnityParams userInfo = new UnityParams(alarmElement.userInfo);
            String alarmType = userInfo.getString("Type");
            // Only AwardPush and MachinePush use the second ID, so notifications of all other
            // types replace one another.
            if (!TextUtils.isEmpty(alarmType)) {
                if (alarmType.equals("AwardPush") ||
                    alarmType.equals("MachinePush")) {
                    notificationID = 34968;
                }
            }

            NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Throws ClassNotFoundException when the package has no MainActivity; the catch logs
            // it and nothing is posted.
            Intent intent = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));
            Bundle bundle = new Bundle();
            bundle.putInt(AlarmReceiver.LaunchWithNotification, 0);
            bundle.putString(AlarmElement.class.getSimpleName(), alarmElement.toString());

            bundle.putString("intent_source", "LocalPush");

            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //cancel msg receiver
            Intent cancelIntent = new Intent(context, NotificationCancelReceiver.class);
            cancelIntent.putExtras(bundle);

            // Same request code and receiver as SendNotification's delete intent, so both share one
            // PendingIntent per group: FLAG_UPDATE_CURRENT gives it the newest alarm's extras.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, notificationID, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pContentIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // From API 26 a channel is required. This path uses its own "SlotNotification" channel
            // at default importance, unlike the package-named, high-importance channel used by
            // image notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(alarmElement.title)
                        .setContentText(alarmElement.content)
                        .setSmallIcon(iconImage)
                        .setAutoCancel(true)
                        .setDeleteIntent(deleteIntent)
                        .setContentIntent(pContentIntent);
                String id = "SlotNotification";
                NotificationChannel mChannel = new NotificationChannel(id, "SlotNotification", importance);
                builder.setChannelId(id);

                // Creating the channel again on later calls leaves an existing channel's settings
                // as they are.
                notification_manager.createNotificationChannel(mChannel);
                notification_manager.notify(notificationID, builder.build());
            } else {
                // Before API 26 there are no channels, so the compat builder is created without
                // one.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(alarmElement.title)
                        .setContentText(alarmElement.content)
                        .setSmallIcon(iconImage)
                        .setAutoCancel(true)
                        .setDeleteIntent(deleteIntent)
                        .setContentIntent(pContentIntent);
                notification_manager.notify(notificationID, builder.build());

            }

            // Shares Push.isSendDisPlaySuccessfulEs with SendNotification, so each Type is
            // reported at most once across both paths while it stays recorded. IsUseImage false
            // marks this text-only path.
            if (!Push.isSendDisPlaySuccessfulEs.contains(alarmType)){
                Push.isSendDisPlaySuccessfulEs.add(alarmType);
                UnityMessage msg = new UnityMessage("SendEsEventForNativePlatform").put("IsUseImage", false).put("name", "PushDisplaySuccessful");

                EventReporter.getInstance().sendReport(Utils.GetPushData(alarmElement, msg));
            }
        } catch (Exception ex) {
            Logger2.debug("SharpAlarm ", "err setStatusBar:" + ex.getMessage());
        }
    }
}
