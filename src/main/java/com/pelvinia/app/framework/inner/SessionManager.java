/*
 * Tracks app sessions by counting started activities: the first start opens a session, and when
 * the count returns to zero the session ends either at once (Home or back key) or after a remotely
 * configured delay, through an alarm or a main-thread timer. Starting a session assigns and
 * persists the next session number and the first-ever start time. Ending one adds its duration to
 * the persisted usage total, records the end time and, once per instance, the app and OS version
 * info that the upgrade checks read back. Each start and end is announced by a package-scoped
 * broadcast, an optional shared "diverse" broadcast and a content change notification, and start
 * announcements can be held back until setSessionEventEnabled(true). One instance built on the
 * application context holds all of this state, and every public mutator synchronizes on it.
 */
package com.pelvinia.app.framework.inner;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.app.framework.FrameworkLifecycle;
import com.pelvinia.common.analytics.AnalyticsDispatcher;
import com.pelvinia.common.config.RemoteConfig;

import base.lib.toolkit.timer.SessionTimer;
import app.util.DeviceInfo;
import app.util.Logger2;
import app.util.VersionInfo;
import com.pelvinia.common.preference.PreferenceStore;

public class SessionManager {
    private static SessionManager instance;
    private Context context;
    /**
     * Number of the current or most recent session, equal to the persisted session count after
     * loadSessionInfo; it stays 0 until a session starts in this instance.
     */
    private int sessionId;
    private long firstSessionStartTime; // 首次会话开始时间
    private long lastSessionEndTime;    // 上一个会话结束时间
    private long sessionStartTime;
    /**
     * Holds whole seconds only, because saveSessionInfo truncates each duration before adding it.
     */
    private float totalUsageSeconds;
    /**
     * Guards against a duplicate start or end; forceEndSession sets it to true on purpose so that
     * endSession runs.
     */
    private boolean sessionStarted = false;
    private VisibilityTracker visibilityTracker;
    /**
     * Stays true for the life of the instance, so version info is written only at the first
     * session end after the instance is created.
     */
    private boolean versionInfoSaved;
    /**
     * Count of activities started but not yet stopped; a value of 0 means the app is in the
     * background, and it is clamped so it never goes below 0.
     */
    private int activityCount;
    private AlarmManager alarmManager;
    /**
     * Runs the delayed-end task when the trigger type is not 1; onActivityStart replaces it with a
     * new instance after cancelling it.
     */
    private SessionTimer sessionTimer;
    private PendingIntent sessionEndIntent;
    /**
     * When false, start announcements are deferred through pendingSessionStart and end
     * announcements are skipped.
     */
    private Boolean sessionEventEnabled = true;  // 会话事件上报启用配置
    /**
     * Only whether this is null matters: non-null marks a started session whose start has not been
     * announced yet.
     */
    private Object pendingSessionStart = null;   // 待上报的会话开始事件
    /**
     * Restores the persisted first-start time, last-end time and usage total; no session starts
     * until onActivityStart is called.
     */
    private SessionManager(Context ctx) {
        this.context = ctx;

        // 本地存储的临时变量值
        firstSessionStartTime = PreferenceStore.getDefault(context).getLong(SessionUtils.PREF_KEY_FIRST_SESSION_START_TIME, 0L);
        lastSessionEndTime = PreferenceStore.getDefault(context).getLong(SessionUtils.PREF_KEY_LAST_SESSION_END_TIME, 0L);
        totalUsageSeconds = PreferenceStore.getDefault(context).getFloat(SessionUtils.PREF_KEY_TOTAL_USAGE_SECONDS, 0F);

        // 会话可见性状态跟踪者
        visibilityTracker = new VisibilityTracker(ctx);

        // 系统闹钟
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 会话计时器
        sessionTimer = new SessionTimer();

        // 落后退出的广播 Intent
        Intent sessionEndIntent=new Intent(SessionUtils.ACTION_PENDING_SESSION_END);
        sessionEndIntent.setPackage(ctx.getPackageName());   // 只发给本应用
        // Request code 0 and this fixed Intent give one PendingIntent, so alarmManager.cancel()
        // matches the alarm set in onActivityStop.
        this.sessionEndIntent= PendingIntent.getBroadcast(ctx,
                0,
                sessionEndIntent,
                PendingIntent.FLAG_IMMUTABLE); // Android 12+ 需加上 FLAG_IMMUTABLE 标记
    }

    /**
     * 获取单例对象
     */
    public static synchronized SessionManager getInstance() {
        // Created lazily on first use, with the application context, so the instance does not hold
        // a reference to an activity.
        if (null == instance) {
            instance = new SessionManager(BFApplication.getContext());
        }
        return instance;
    }

    /**
     * 加载会话元数据
     */
    private void loadSessionInfo() {
        // Wall-clock start; saveSessionInfo subtracts it to get the duration.
        sessionStartTime = System.currentTimeMillis();    // 记录开始时间

        // 更新会话计数
        sessionId = 1 + PreferenceStore.getDefault(context).getInt(SessionUtils.PREF_KEY_TOTAL_SESSION_COUNT, 0);
        // Persisted at once, so a later session continues from this number even if endSession
        // never runs; for example, a stored count of 7 gives session 8.
        PreferenceStore.getDefault(context).putInt(SessionUtils.PREF_KEY_TOTAL_SESSION_COUNT, sessionId);
        Logger2.debug("SessionMgr", "loadSessionInfo(), session id = " + sessionId);

        // 首次会话
        if (firstSessionStartTime <= 0) {
            // Set only when no positive value was ever stored, so it keeps the time of the very
            // first session.
            firstSessionStartTime = sessionStartTime;
            PreferenceStore.getDefault(context).putLong(SessionUtils.PREF_KEY_FIRST_SESSION_START_TIME, firstSessionStartTime);
        }
    }

    /**
     * 安全地发送一个广播
     */
    private void sendBroadcastSafely(Intent intent) {
        // Catches any exception so that one failed broadcast cannot abort the remaining
        // notifications or the state updates around them.
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存会话的元数据
     */
    private void saveSessionInfo() {
        long sessionEndTime = System.currentTimeMillis();
        // The millisecond difference is divided as a long before it becomes a float, so 65,400 ms
        // gives 65.0 seconds, not 65.4.
        float sessionDuration = (sessionEndTime-sessionStartTime)/1000L;
        // 更新累计的应用使用时长
        totalUsageSeconds += sessionDuration;
        PreferenceStore.getDefault(context).putFloat(SessionUtils.PREF_KEY_TOTAL_USAGE_SECONDS, totalUsageSeconds);

        // 记录该次会话的最后时间
        lastSessionEndTime = sessionEndTime;
        PreferenceStore.getDefault(context).putLong(SessionUtils.PREF_KEY_LAST_SESSION_END_TIME, lastSessionEndTime);
        Logger2.debug("SessionMgr", "saveSessionInfo(), totalUsageMillis: " + totalUsageSeconds + ", sessionDuration:" + sessionDuration);

        // 记录最后一次的版本信息
        if (!versionInfoSaved) {
            // This snapshot of versionCode, versionName and osVersion is later parsed by
            // isFirstSessionSinceUpgrade and isFirstSessionSinceOsUpgrade to detect a change.
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.versionCode = DeviceInfo.getVersionCode();
            versionInfo.versionName = DeviceInfo.getVersionName();
            versionInfo.osVersion = DeviceInfo.getOsVersion();
            PreferenceStore.getDefault(context).putString(SessionUtils.PREF_KEY_LAST_VERSION_INFO, versionInfo.toString());
            versionInfoSaved = true;
        }
    }

    /**
     * 会话开始处理
     */
    private void startSession() {
        // 重复的会话开始检测
        if (sessionStarted) {
            // Reached when a second start arrives before endSession has reset the flag; the
            // session number and start time are left unchanged.
            Logger2.warn("SessionMgr", "startSession(), duplicated session START!, thread id = " + Thread.currentThread().getId());
            return;
        }

        sessionStarted = true;  // 会话标志
        Logger2.debug("SessionMgr", "startSession(), start, thread id = " + Thread.currentThread().getId());

        // -----------------启动会话---------------------
        // 加载会话基本信息，比如记录开始时间等信息
        loadSessionInfo();

        // 尝试启动分析器
        AnalyticsDispatcher.start();

        FrameworkLifecycle.onSessionStart();

        // --------------------1、会话开始通知---------------
        synchronized (this) {
            if (sessionEventEnabled) {
                Logger2.debug("SessionMgr", "startSession(), notify session start, action: " + SessionUtils.ACTION_SESSION_START_EVENT);
                Intent intent = new Intent(SessionUtils.ACTION_SESSION_START_EVENT);
                intent.setPackage(context.getPackageName());
                intent.putExtra(SessionUtils.EXTRA_BROADCAST_SESSION_ID, sessionId);
                sendBroadcastSafely(intent);

                // --------------------2、会话开始通知（公共）---------------
                if(!RemoteConfig.getBoolean(false, "libCommons","DiverseSession","AppManageDiverseSession")){
                    Intent diverseIntent = new Intent(SessionUtils.ACTION_SESSION_START_EVENT_DIVERSE);
                    diverseIntent.setPackage(context.getPackageName());
                    sendBroadcastSafely(diverseIntent);
                }
                // --------------------3、会话开始通知（内部）---------------
                context.getContentResolver().notifyChange(SessionUtils.getSessionStartUri(context)
                        .buildUpon()
                        .appendEncodedPath(String.valueOf(sessionId))
                        .build(), null);
                pendingSessionStart = null;
            } else {
                // 会话开始事件延迟到启用后再通知
                pendingSessionStart = new Object();
            }
        }
        Logger2.debug("SessionMgr", "startSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    /**
     * 设置会话事件上报的启用配置
     */
    public void setSessionEventEnabled(boolean enable) {
        // Replays the deferred start announcement only on a change from disabled to enabled while
        // a started session is still waiting, using the current sessionId.
        synchronized (this) {
            // 当已经被开始的会话被延迟上报时
            if (!sessionEventEnabled && enable && null != pendingSessionStart) {
                Logger2.debug("SessionMgr", "notify session start, action: " + SessionUtils.ACTION_SESSION_START_EVENT);
                // --------------------1、会话开始通知---------------
                Intent intent = new Intent(SessionUtils.ACTION_SESSION_START_EVENT);
                intent.setPackage(context.getPackageName());
                intent.putExtra(SessionUtils.EXTRA_BROADCAST_SESSION_ID, sessionId);
                sendBroadcastSafely(intent);

                // --------------------2、会话开始通知（公共）---------------
                if(!RemoteConfig.getBoolean(false, "libCommons","DiverseSession","AppManageDiverseSession")){
                    Intent diverseIntent = new Intent(SessionUtils.ACTION_SESSION_START_EVENT_DIVERSE);
                    diverseIntent.setPackage(context.getPackageName());
                    sendBroadcastSafely(diverseIntent);
                }
                // --------------------3、会话开始通知（内部）---------------
                context.getContentResolver().notifyChange(SessionUtils.getSessionStartUri(context)
                        .buildUpon()
                        .appendEncodedPath(String.valueOf(sessionId))
                        .build(), null);
                pendingSessionStart = null;
            }
            // Assigned after the check, so that the check sees the previous setting.
            sessionEventEnabled = enable;
        }
    }

    /**
     * 会话结束处理
     */
    public synchronized void endSession() {
        // 重复的会话结束检测
        if (!sessionStarted) {
            // Ends without a started session are ignored; forceEndSession bypasses this by
            // setting the flag first.
            Logger2.warn("SessionMgr", "endSession(), duplicated session END!");
            return;
        }
        // Runs under this object's lock, so it cannot interleave with the activity callbacks or
        // forceEndSession.
        Logger2.debug("SessionMgr", "endSession(), start, thread id = " + Thread.currentThread().getId());

        // 保存会话基本信息，比如记录最后一次会话的时间等信息
        saveSessionInfo();
        // 尝试停止分析器的数据上报
        AnalyticsDispatcher.stop();

        // Cleared after saveSessionInfo has used sessionStartTime, and before the announcements go
        // out.
        sessionStarted = false; // 复位会话标志
        // --------------------1、会话结束通知---------------
        synchronized (this) {
            // While disabled, the end is not announced, and it is not queued for later either.
            if (sessionEventEnabled) {
                Logger2.debug("SessionMgr", "endSession(), notify session end, event: " + SessionUtils.ACTION_SESSION_END_EVENT);
                Intent intent = new Intent(SessionUtils.ACTION_SESSION_END_EVENT);
                intent.setPackage(context.getPackageName());
                intent.putExtra(SessionUtils.EXTRA_BROADCAST_SESSION_ID, sessionId);
                sendBroadcastSafely(intent);

                // --------------------2、会话结束通知（公共）---------------
                if(!RemoteConfig.getBoolean(false, "libCommons","DiverseSession","AppManageDiverseSession")){
                    Intent diverseIntent = new Intent(SessionUtils.ACTION_SESSION_END_EVENT_DIVERSE);
                    diverseIntent.setPackage(context.getPackageName());
                    sendBroadcastSafely(diverseIntent);
                }

                // --------------------3、会话结束通知（内部）---------------
                context.getContentResolver().notifyChange(SessionUtils.getSessionEndUri(context)
                        .buildUpon()
                        .appendEncodedPath(String.valueOf(sessionId))
                        .build(), null);
            }
            // Cleared even while disabled, so a start that is still waiting to be announced is
            // dropped once its session ends.
            pendingSessionStart = null;
        }

        // 取消前一次的落后结束定时器
        alarmManager.cancel(sessionEndIntent);
        // Cancelling the alarm and the timer here matters: a delayed end still pending would
        // otherwise later call forceEndSession, which ends the session again because it forces the
        // flag.
        sessionTimer.cancel();

        Logger2.debug("SessionMgr", "endSession(), stop, thread id = " + Thread.currentThread().getId());
    }

    /**
     * 强制结束会话
     */
    public synchronized void forceEndSession() {
        // Reached from the provider's METHOD_FORCE_END_SESSION, which the alarm receiver and the
        // timer task call.
        Logger2.debug("SessionMgr","forceEndSession()");
        // 活动计数归零，并确保会话被结束
        activityCount = 0;
        // Forcing the flag makes endSession always save, notify and cancel timers. Zeroing
        // activityCount makes the next activity start begin a new session.
        sessionStarted = true;
        endSession();
    }

    /**
     * 获取当前会话 ID
     * @return 会话 ID
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * 获取当前会话开始时间
     */
    public long getSessionStartTime() {
        // Wall-clock milliseconds at which the current or last session started; 0 before any
        // session starts in this instance.
        return sessionStartTime;
    }

    /**
     * 获取首次会话开始时间
     */
    public long getFirstSessionStartTime() {
        return firstSessionStartTime;
    }

    /**
     * 获取最后一次会话结束时间
     */
    public long getLastSessionEndTime() {
        return lastSessionEndTime;
    }

    /**
     * 获取本应用累计使用秒数
     */
    public float getTotalUsageSeconds() {
        return totalUsageSeconds;
    }

    /**
     * 检测是否为安装后的首次会话
     *
     * @return true or false
     */
    public boolean isFirstSessionSinceInstallation() {
        // True only while a session is running and the persisted count was empty before it
        // started, so that this session received number 1.
        return isSessionStarted() && 1 == sessionId;
    }

    /**
     * 检测是否为当前 Android 系统版本升级后的首次会话
     *
     * @return true or false
     */
    public boolean isFirstSessionSinceOsUpgrade() {
        if (!isSessionStarted()) {
            return false;
        }

        // 加载上一次保存的版本信息
        VersionInfo lastVerInfo = VersionInfo.parse(PreferenceStore.getDefault(context)
                .getString(SessionUtils.PREF_KEY_LAST_VERSION_INFO, null));
        // Returns false when no version info was ever saved, such as before the first session end;
        // otherwise any difference in the OS version string counts.
        return null != lastVerInfo
                && !DeviceInfo.getOsVersion().equals(lastVerInfo.osVersion);
    }

    /**
     * 检测是否为应用程序升级以后的首次会话
     *
     * @return true or false
     */
    public boolean isFirstSessionSinceUpgrade() {
        if (!isSessionStarted()) {
            return false;
        }

        // 加载上一次保存的版本信息
        VersionInfo lastVerInfo = VersionInfo.parse(PreferenceStore.getDefault(context)
                .getString(SessionUtils.PREF_KEY_LAST_VERSION_INFO, null));
        // A strictly greater code is required; for example, a stored 41 against a running 42 gives
        // true, while a downgrade gives false. After a session has ended in this instance the
        // stored code matches the running one, so later sessions give false.
        return null != lastVerInfo
                && DeviceInfo.getVersionCode() > lastVerInfo.versionCode;
    }

    /**
     * 检测当前是否有活动会话
     *
     * @return true or false
     */
    public boolean isSessionStarted() {
        return sessionStarted;
    }

    /**
     * Activity 生命周期 - 被启动
     */
    public synchronized void onActivityStart(Activity activity) {
        Logger2.debug("SessionMgr", "onActivityStart(), start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
        try {
            // A start arriving within the timeout cancels the pending delayed end, so the session
            // that is already open carries on; errors here are only printed, so the counting below
            // still runs.
            sessionTimer.cancel();
            sessionTimer = new SessionTimer();
            alarmManager.cancel(sessionEndIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 第一个 Activity 被启动
        if (0 == activityCount) {
            // 更新可见性状态
            visibilityTracker.onForeground();
            // 到这里即应用程序从后台切换到前台
            Logger2.debug("SessionMgr", "onActivityStart(), application goes to front, current time: " + SystemClock.elapsedRealtime() + ", thread id = " + Thread.currentThread().getId());

            // 开始一个新的会话
            startSession();
        }
        // Incremented after the zero check, so only the change from 0 to 1 opens a session.
        ++activityCount;
        Logger2.debug("SessionMgr", "onActivityStart(), end(), activityCounter = " + activityCount + ", thread id = " + Thread.currentThread().getId());
    }

    /**
     * Activity 生命周期 - 被停止
     * @param isBackPressed 是否是后退键结束的
     */
    public synchronized void onActivityStop(Activity activity, boolean isBackPressed) {
        Logger2.debug("SessionMgr", "onActivityStop(), start, activity counter = " + activityCount + ", thread id = " + Thread.currentThread().getId());

        --activityCount;
        // A stop without a matching start would push the count below 0; it is reset to 0 and then
        // handled as the app going to the background.
        if (activityCount < 0) {
            activityCount = 0;
            Logger2.error("SessionMgr", "ERROR: activity count < 0 !!!");
        }

        // The last started activity has stopped, so the app is now in the background.
        if (activityCount == 0) {
            // 更新可见性状态
            visibilityTracker.onBackground();
            // 按下 Home 键或后退键时立即结束会话，否则延迟结束
            if (visibilityTracker.isHomeKeyPressed() || isBackPressed) {
                // A Home or back press ends the session at once, without waiting for the timeout.
                endSession();
            } else {
                // The config value is in seconds; the default of 10 gives 10,000 ms.
                int timeout = RemoteConfig.getInteger(10,"System", "SessionEndConfig", "Timeout")  * 1000;
                // Type 1, the default, uses the system alarm; any other value uses the in-process
                // timer instead.
                int triggerType = RemoteConfig.getInteger(1,"System", "SessionEndConfig", "TriggerType");

                if (triggerType == 1) {
                    try {
                        // The ELAPSED_REALTIME_WAKEUP clock counts time since boot, including
                        // sleep, so the alarm can wake the device and is not moved by changes to
                        // the wall clock.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+timeout, sessionEndIntent);
                    } catch (Exception e) {
                        // When setting the alarm fails, no delayed end is scheduled, and the
                        // session stays open until something else ends it.
                        e.printStackTrace();
                        Logger2.debug("SessionMgr", "alarm exception");
                    }
                } else {
                    // Like the alarm receiver, this goes through the provider and ends in
                    // forceEndSession.
                    sessionTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            Logger2.debug("SessionMgr","Trigger Session_end from timer");
                            SessionUtils.forceEndSession();
                        }
                    }, timeout, new Handler(Looper.getMainLooper()));
                }
            }
        }
        Logger2.debug("SessionMgr", "onActivityStop(), end, activityCounter = " + activityCount + ", isHomeKeyPressed = " + visibilityTracker.isHomeKeyPressed() + ", isBackPressed = " + isBackPressed + ", thread id = " + Thread.currentThread().getId());
    }
}
