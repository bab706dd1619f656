/*
 * Manages the app's scheduled local alarms. It keeps a list of AlarmElement entries, cached in
 * memory and stored as JSON in the "app" shared preferences, and each entry has an AlarmManager
 * alarm that broadcasts to AlarmReceiver. initAlarm replaces the whole set on a background thread:
 * it cancels every stored alarm and then registers the entries from a JSON string. Preferences are
 * opened lazily by clearAllAlarm or registerAwakeService, and getAlarInfos needs them to be open
 * on first use.
 */
package com.dalralio.framework.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.esotericsoftware.jsonbeans.Json;
import com.dalralio.framework.unity.UnityParams;

import app.util.Logger2;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class KSAlarm {
    public static final String ALARMLIST_LOCAL = "alarmlist3";


    public static final long MIAO = 1000;
    public final static long MIN = 60 * 1000;
    public final static long HOUR = 60 * MIN;
    public final static long DAY = 24 * HOUR;

    /**
     * Three hours, which is 10,800,000 ms; the field is public and mutable.
     */
    public static long DelayTimeSeed = 3 * HOUR;

    private static SharedPreferences mAppPreferences;

    /**
     * Each alarm's PendingIntent matches on this action. Changing it after alarms are scheduled
     * makes clearAllAlarm build intents that no longer match the ones already scheduled.
     */
    private static String INTENT_ACTION = "android.intent.action.alarmreceiver.MAIN";

    /**
     * In-memory copy of the stored list, loaded once by getAlarInfos and shared by every caller;
     * only saveAlarmInfos writes it back.
     */
    public static AlarmInfos alarmInfos = null;

    private static AlarmInfos getAlarInfos() {
        if (alarmInfos != null) {
            return alarmInfos;
        }

        // Reads the stored JSON, or the text of a new AlarmInfos when nothing is stored yet;
        // mAppPreferences must already be set or this throws NullPointerException.
        alarmInfos = (new Json()).fromJson(AlarmInfos.class, mAppPreferences.getString(ALARMLIST_LOCAL, new AlarmInfos().toString()));
        return alarmInfos;
    }

    /**
     * Returns the next occurrence of hour:min at zero seconds, in the default time zone. At 14:30,
     * (9, 0) and (14, 30) both land on tomorrow because neither is later than now, while (14, 31)
     * stays on today.
     */
    static long calculateAlarm(int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        int nMin = cal.get(Calendar.MINUTE);


        if (hour < nHour || (hour == nHour && min <= nMin)) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    static public void initAlarm(final Activity activity, final String alarmInfo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger2.debug("onCreate ", "onCreate: " + alarmInfo);
                    // Holds the class lock across both calls so no other synchronized KSAlarm
                    // method can run between the clear and the re-register. The static
                    // synchronized methods take this same lock, so calling them here re-enters it.
                    synchronized (KSAlarm.class) {
                        clearAllAlarm(activity);
                        registerAwakeService(activity, alarmInfo);
                    }

                } catch (Exception ex) {
                }
            }
        });
        thread.start();
    }

    public static synchronized void clearAllAlarm(Context context) {
        try {

            if (mAppPreferences == null) {
                mAppPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
            }

            AlarmInfos alarmInfos = getAlarInfos();

            // Cancels each stored alarm. The list is then emptied in memory only;
            // registerAwakeService(Context, String) saves the new list afterwards.
            for (AlarmElement alarmElement : alarmInfos.LocalAlarmInfos) {
                registerAwakeService(context, alarmElement, true);
            }

            alarmInfos.LocalAlarmInfos.clear();

        } catch (Exception e) {

        }
    }

    private static boolean isValid(final JSONObject params) {
        return params != null && !params.equals("") && params.length() >= 1;
    }

    public static synchronized boolean registerAwakeService(final Context context, final String params) {

        try {

            if (mAppPreferences == null) {
                mAppPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE);
            }


            AlarmInfos alarmInfos = getAlarInfos();
            // params must be a JSON object whose values are strings, each holding one alarm's
            // parameters; the keys themselves are ignored.
            JSONObject paramsJson = new JSONObject(params);
            Iterator<String> it = paramsJson.keys();

            while (it.hasNext()) {
                String p = paramsJson.getString(it.next());
                UnityParams userInfo = UnityParams.parse(p, "couldn't parse registerAwakeService params: " + p);

                AlarmElement alarmElement = new AlarmElement(userInfo);
                Logger2.debug("onCreate ", "onCreate: " + alarmElement.toString());
                alarmInfos.LocalAlarmInfos.add(alarmElement);
                registerAwakeService(context, alarmElement, false);
            }
            // Reached only if every entry was handled. On an exception the method returns false
            // without saving, and entries handled before the failure stay scheduled and in the
            // in-memory list.
            saveAlarmInfos();
        } catch (Exception e) {

            return false;
        }
        return true;
    }


    /**
     * Writes the in-memory list back with commit(), which blocks until the data is stored; it does
     * nothing until preferences have been opened.
     */
    public static void saveAlarmInfos() {

        try {
            if (mAppPreferences == null) {
                return;
            }

            SharedPreferences.Editor editor = mAppPreferences.edit();
            editor.putString(ALARMLIST_LOCAL, getAlarInfos().toString());
            editor.commit();
        } catch (Exception e) {

        }

    }


    public static void setIntentAction(Activity activity) {

        try {

            INTENT_ACTION = "com.pelvinia." + activity.getPackageName() + ".MAIN";

            checkNotificationEnable(activity);
        } catch (Exception ex) {
            Log.e("setIntentAction", "setIntentAction: ", ex);
        }




    }

    public static void checkNotificationEnable(Activity mActivity) {
        //检查通知推送权限，如果没有权限，则向用户申请授权
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isEnable = manager.areNotificationsEnabled();
        if (!isEnable) {
            //申请通知权限开关
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
        }
    }


    public static void registerAwakeService(Context context, AlarmElement alarmElement, boolean isRemove) {
        try {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent();
            // The extra carries the element's JSON for AlarmReceiver. Extras play no part in
            // PendingIntent matching, so only the request code, action and target class decide
            // which alarm is found.
            intent.putExtra(AlarmElement.class.getSimpleName(), alarmElement.toString());

            intent.setAction(INTENT_ACTION);

            intent.setClass(context, AlarmReceiver.class);

            if (isRemove) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmElement.notifyType, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
                alarmManager.cancel(pendingIntent);
                Logger2.debug("SharpAlarm ", "cancel Alarm:" + alarmElement.notifyType);
            } else {
                // An element with the same notifyType as an earlier one shares its PendingIntent.
                // Its alarm then replaces the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the
                // new extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmElement.notifyType, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                if (alarmElement.repeat) {
                    // startTime and repeatInterval are both in milliseconds, and startTime is
                    // wall-clock time because of RTC_WAKEUP.
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmElement.startTime, alarmElement.repeatInterval, pendingIntent);
                } else {
                    // Before API 19, set() already fires at the exact time, so setExact is needed
                    // only from API 19 on.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            // exact alarms may only be set when the app is allowed to schedule them

                            if (alarmManager.canScheduleExactAlarms()) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmElement.startTime, pendingIntent);

                            } else {
                                // fall back to an inexact alarm
                                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmElement.startTime, pendingIntent);

                            }
                        }
                        else {
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmElement.startTime, pendingIntent);
                        }


                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmElement.startTime, pendingIntent);
                    }
                    Logger2.debug("SharpAlarm ", "create Alarm: " + alarmElement.notifyType + " @ " + new Date(alarmElement.startTime).toLocaleString());
                }
            }

        } catch (Exception ex) {
            Logger2.debug("SharpAlarm ", "err:" + ex.getMessage());
        }
    }

}
