/*
 * Builds an image notification for one alarm. The constructor picks the notification ID from the
 * alarm's Type, doInBackground downloads the big and small images off the main thread, and
 * onPostExecute posts a notification with custom collapsed and expanded layouts. If either image
 * is missing, it falls back to the plain text notification from Utils.setStatusBar. Tapping the
 * notification opens the package's MainActivity and dismissing it broadcasts to
 * NotificationCancelReceiver, with both intents carrying the alarm's JSON.
 */
package com.dalralio.framework.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dalralio.framework.EventReporter;
import com.dalralio.framework.unity.UnityMessage;
import com.dalralio.framework.unity.UnityParams;

import app.util.Logger2;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendNotification extends AsyncTask<String,Void,SendNotification.NotificationDownImage> {
    /**
     * Notifications in the same group share this ID, so a new one replaces the previous
     * notification of that group.
     */
    int notificationID = 34967;
    Context context;
    int iconImage;
    AlarmElement alarmElement;

    public  SendNotification(Context context,int iconImage,AlarmElement alarmElement) {
        this.context = context;
        this.iconImage = iconImage;
        this.alarmElement = alarmElement;

        try {
            notificationID = 34967; //use 34967 for all notifications except award and machine push
                                    //use 34968 for award and machine push

            UnityParams userInfo = new UnityParams(alarmElement.userInfo);
            // Only the exact Type values AwardPush and MachinePush switch to the second ID; an
            // empty or missing Type keeps the default.
            String alarmType = userInfo.getString("Type");
            if (!TextUtils.isEmpty(alarmType)) {
                if (alarmType.equals("AwardPush") ||
                    alarmType.equals("MachinePush")) {
                    notificationID = 34968;
                    Logger2.debug("push ---  ", " award id set :" + notificationID);
                }
            }
        } catch (Exception e) {
            Logger2.debug("push --- SendNotification ", " init notificationID :" + e.getMessage());
        }
    }

    // downloads the bitmap from the given url
    private Bitmap DownloadImage(String url) {
        HttpURLConnection hp = null;
        try {
            URL ImageUrl = new URL(url);
            hp = (HttpURLConnection) ImageUrl.openConnection();
            hp.setDoInput(true);
            hp.connect();
            InputStream input = hp.getInputStream();
            // decodeStream returns null for data it cannot decode, so a null result means either a
            // failed download or an unreadable image.
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {

            Logger2.debug("SharpAlarm ", "err DownloadImage:" + e.getMessage());

            return null;
        } finally {
            if (hp != null) {
                hp.disconnect();
            }
        }
    }

    private void
    showBigPictureNotification(NotificationDownImage downImage, int downID) {

        // Both bitmaps are required, since the collapsed view shows the small one and the expanded
        // view shows the big one.
        if (downImage.bigImage == null || downImage.samllImage == null) {
            Utils.setStatusBar(context, iconImage, alarmElement);
            return;
        }

        Logger2.debug("SharpAlarm ", "push --- : bigImage And SmallImage Is Successful");
        try {
            NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Resources resources = context.getResources();

            // Throws ClassNotFoundException when the package has no MainActivity; the catch below
            // logs it and no notification is posted.
            Intent notIntent = new Intent(context, Class.forName(context.getPackageName() + ".MainActivity"));

            Bundle bundle = new Bundle();
            bundle.putInt(AlarmReceiver.LaunchWithNotification, 0);
            bundle.putString(AlarmElement.class.getSimpleName(), alarmElement.toString());

            bundle.putString("intent_source", "LocalPush");

            notIntent.putExtras(bundle);
            // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already on top instead of
            // starting another copy.
            notIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //cancel msg receiver
            Intent cancelIntent = new Intent(context, NotificationCancelReceiver.class);
            cancelIntent.putExtras(bundle);
            // The request code is the notification ID, so the newest notification in a group owns
            // the delete intent: FLAG_UPDATE_CURRENT gives it the newest extras, and FLAG_ONE_SHOT
            // lets it fire once.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(context, downID, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            PendingIntent pContentIntent = PendingIntent.getActivity(context, downID, notIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The layouts and the image view are looked up by name at run time, and both layouts
            // must contain a view named notification_image.
            int bigLayoutId = resources.getIdentifier("layout_notification_big", "layout", context.getPackageName());
            int layoutId = resources.getIdentifier("layout_notification", "layout", context.getPackageName());
            int imageId = resources.getIdentifier("notification_image", "id", context.getPackageName());

            RemoteViews expandedView = new RemoteViews(context.getPackageName(), bigLayoutId);
            expandedView.setImageViewBitmap(imageId, downImage.bigImage);

            RemoteViews collapsedView = new RemoteViews(context.getPackageName(), layoutId);
            collapsedView.setImageViewBitmap(imageId,downImage.samllImage);

            // The channel ID is the package name. The channel is created below on API 26 and
            // later, where a channel is required.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName());
            builder.setSmallIcon(iconImage);
            builder.setCustomContentView(collapsedView);
            builder.setAutoCancel(true);
            builder.setContentIntent(pContentIntent);
            builder.setDeleteIntent(deleteIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Creating a channel that already exists does not change its importance, so
                // IMPORTANCE_HIGH only takes effect when the channel is first created.
                NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName(), context.getPackageName(), importance);
                builder.setChannelId(context.getPackageName());
                try {
                    notification_manager.createNotificationChannel(notificationChannel);
                } catch (Exception ex) {
                    Logger2.debug("SharpAlarm ", "err showBigPictureNotification1:" + ex.getMessage());
                }
            }

            builder.setCustomBigContentView(expandedView);
            // Posting under downID replaces any notification already shown with the same ID.
            notification_manager.notify(downID, builder.build());

            UnityParams userInfo = new UnityParams(alarmElement.userInfo);
            String alarmType = userInfo.getString("Type");

            // Push.isSendDisPlaySuccessfulEs is shared with Utils.setStatusBar, so a Type reported
            // by either path is not reported again while it stays in that collection.
            if (!Push.isSendDisPlaySuccessfulEs.contains(alarmType)){
                Push.isSendDisPlaySuccessfulEs.add(alarmType);
                UnityMessage msg = new UnityMessage("SendEsEventForNativePlatform").put("IsUseImage", true).put("name", "PushDisplaySuccessful");

                EventReporter.getInstance().sendReport(Utils.GetPushData(alarmElement, msg));
            }
        } catch (Exception ex) {
            Logger2.debug("SharpAlarm ", "err showBigPictureNotification3:" + ex.getMessage());
        }
    }

    @Override
    protected NotificationDownImage doInBackground(String... params) {
        NotificationDownImage result = new NotificationDownImage();
        // params[0] is the big image URL and params[1] the small one, in the order
        // AlarmReceiver.setNotification passes them; a failed download leaves its field null.
        result.bigImage = DownloadImage(params[0]);
        result.samllImage = DownloadImage(params[1]);

        return result;
    }

    //Override postExecute method for updating UI by the output of the background operation which is passed to the method as parameter
    @Override
    protected void onPostExecute(NotificationDownImage result) {
        super.onPostExecute(result);

        // Runs on the main thread after both downloads finish, whether they succeeded or not.
        showBigPictureNotification(result, notificationID);
    }


    /**
     * Holds the two download results; a null field means that image could not be obtained.
     */
    class NotificationDownImage {
        Bitmap bigImage;
        Bitmap samllImage;
    }
}
