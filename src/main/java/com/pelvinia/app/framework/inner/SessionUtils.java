/*
 * Defines the broadcast actions, preference keys, provider method names and Bundle keys that
 * SessionManager and SessionProvider share, and builds the provider URIs from the package name.
 * The static helpers are the client side: each one sends a method name through
 * ContentProviderCaller to the provider's call method and reads the reply, turning a null reply
 * into 0 or false. Activity callbacks and forced ends therefore reach the single SessionManager
 * held wherever the provider runs, rather than a manager created by the caller.
 */
package com.pelvinia.app.framework.inner;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvinia.app.framework.BFApplication;

import app.util.ContentProviderCaller;
import app.util.Logger2;

/**
 * 帮助器类
 */
public class SessionUtils {

    // 会话开始事件广播 Action
    public static final String ACTION_SESSION_START_EVENT = "bf.app.session.SESSION_START";
    // 会话结束事件广播 Action
    public static final String ACTION_SESSION_END_EVENT = "bf.app.session.SESSION_END";
    // 会话开始事件（公共）广播 Action
    public static final String ACTION_SESSION_START_EVENT_DIVERSE = "bf.diverse.session.SESSION_START";
    // 会话结束事件（公共）广播 Action
    public static final String ACTION_SESSION_END_EVENT_DIVERSE = "bf.diverse.session.SESSION_END";
    // 落后会话结束的广播 Action
    public static final String ACTION_PENDING_SESSION_END = "bf.app.session.PENDING_SESSION_END";
    // 会话计数
    public static final String PREF_KEY_TOTAL_SESSION_COUNT = "hs.app.session.total_session_count";
    // 首次会话开始时间
    public static final String PREF_KEY_FIRST_SESSION_START_TIME = "hs.app.session.first_session_start_time";
    // 上一个会话结束时间
    public static final String PREF_KEY_LAST_SESSION_END_TIME = "hs.app.session.last_session_end_time";
    // 最后一次的 App 版本信息
    public static final String PREF_KEY_LAST_VERSION_INFO = "bf.app.session.LAST_VERSION_INFO";
    // 本 App 的累计使用秒数
    public static final String PREF_KEY_TOTAL_USAGE_SECONDS = "hs.app.session.total_usage_seconds";
    // 会话事件广播中的会话 ID
    public static final String EXTRA_BROADCAST_SESSION_ID = "bf.app.session.SESSION_ID";
    /**
     * Reply key used by the provider, which is different from the EXTRA_BROADCAST_SESSION_ID key
     * carried in session broadcasts.
     */
    public static final String EXTRA_SESSION_ID = "EXTRA_SESSION_ID";
    /**
     * Carries the current start, first start or last end time, depending on the method that was
     * called.
     */
    public static final String EXTRA_TIME = "EXTRA_TIME";
    // 当前会话是否有效
    public static final String EXTRA_IS_SESSION_START = "EXTRA_IS_SESSION_START";
    public static final String METHOD_IS_SESSION_START = "METHOD_IS_SESSION_START";
    // 当前会话 ID
    public static final String METHOD_GET_CURRENT_SESSION_ID = "METHOD_GET_CURRENT_SESSION_ID";
    public static final String METHOD_GET_CURRENT_SESSION_START_TIME = "METHOD_GET_CURRENT_SESSION_START_TIME";
    // 首次会话开始时间
    public static final String METHOD_GET_FIRST_SESSION_START_TIME = "METHOD_GET_FIRST_SESSION_START_TIME";
    // 最后一次会话结束时间
    public static final String METHOD_GET_LAST_SESSION_END_TIME = "METHOD_GET_LAST_SESSION_END_TIME";
    // 本 App 累计使用秒数
    public static final String METHOD_GET_TOTAL_USAGE_SECONDS = "METHOD_GET_TOTAL_USAGE_SECONDS";
    /**
     * Argument key for METHOD_ENABLE_SESSION_EVENT, read by the provider from the call extras.
     */
    public static final String EXTRA_ENABLE = "EXTRA_ENABLE";
    public static final String METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION = "METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION";
    public static final String EXTRA_IS_FIRST_SESSION = "EXTRA_IS_FIRST_SESSION";
    public static final String METHOD_IS_FIRST_SESSION_SINCE_UPGRADE = "METHOD_IS_FIRST_SESSION_SINCE_UPGRADE";
    public static final String METHOD_IS_FIRST_SESSION_SINCE_OS_UPGRADE = "METHOD_IS_FIRST_SESSION_SINCE_OS_UPGRADE";
    public static final String EXTRA_TOTAL_USAGE_SECONDS = "EXTRA_TOTAL_USAGE_SECONDS";
    public static final String METHOD_ENABLE_SESSION_EVENT = "METHOD_ENABLE_SESSION_EVENT";
    /**
     * Written by onActivityStop below and read by the provider under this same key.
     */
    public static final String EXTRA_IS_BACK_PRESSED = "EXTRA_IS_BACK_PRESSED";
    /**
     * These method names, like the METHOD_ constants above, must match exactly, because the
     * provider compares them with equals.
     */
    public static final String METHOD_ON_ACTIVITY_START = "METHOD_ON_ACTIVITY_START";
    public static final String METHOD_ON_ACTIVITY_STOP = "METHOD_ON_ACTIVITY_STOP";
    public static final String METHOD_FORCE_END_SESSION = "METHOD_FORCE_END_SESSION";

    /**
     * 获取会话内容提供者 Uri
     *
     * @return Uri
     */
    public static Uri getSessionUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".framework_session");
    }

    /**
     * 获取会话结束提供者 Uri
     *
     * @return Uri
     */
    public static Uri getSessionEndUri(Context context) {
        // SessionManager appends the session number to this URI, such as .../end/8, when it calls
        // notifyChange; observers can watch this base URI.
        return Uri.parse("content://" + context.getPackageName() + ".framework_session/end");
    }

    /**
     * 获取会话开始提供者 Uri
     *
     * @return Uri
     */
    public static Uri getSessionStartUri(Context context) {
        // This is the start counterpart of the end URI above, with the number appended in the same
        // way.
        return Uri.parse("content://" + context.getPackageName() + ".framework_session/start");
    }

    /**
     * Used by the alarm receiver and the timer task; it goes through the provider, so the end
     * reaches the provider's manager instance.
     */
    public static void forceEndSession() {
        ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_FORCE_END_SESSION, null, null);
    }

    /**
     * 获取当前会话 ID
     *
     * @return 会话 ID
     */
    public static int getCurrentSessionId() {
        Bundle ret = ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_GET_CURRENT_SESSION_ID, null, null);
        // A null reply gives 0, which matches the value before any session has started.
        return null == ret ? 0 : ret.getInt(EXTRA_SESSION_ID);
    }

    /**
     * 获取首次会话开始时间
     */
    public static long getFirstSessionStartTime() {
        Bundle ret = ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_GET_FIRST_SESSION_START_TIME, null, null);
        // 0 means that no first start is known.
        return null == ret ? 0 : ret.getLong(EXTRA_TIME);
    }

    /**
     * 获取本 App 的累计使用秒数
     */
    public static float getTotalUsageSeconds() {
        Bundle ret = ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_GET_TOTAL_USAGE_SECONDS, null, null);
        // A null reply gives 0.0 seconds.
        return null == ret ? 0F : ret.getFloat(EXTRA_TOTAL_USAGE_SECONDS);
    }

    /**
     * 检测是否为应用程序升级以后的首次会话
     *
     * @return true or false
     */
    public static boolean isFirstSessionSinceUpgrade() {
        Bundle ret = ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_IS_FIRST_SESSION_SINCE_UPGRADE, null, null);
        // A null reply counts as not the first session.
        return null != ret && ret.getBoolean(EXTRA_IS_FIRST_SESSION);
    }

    /**
     * 检测当前是否有活动会话
     *
     * @return true or false
     */
    public static boolean isSessionStarted() {
        Bundle ret = ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_IS_SESSION_START, null, null);
        // A null reply counts as no session started.
        return null != ret && ret.getBoolean(EXTRA_IS_SESSION_START);
    }

    /**
     * 通知会话管理器，应用程序返回到前台
     */
    public static void onActivityStart(Activity activity) {
        Logger2.info("SessionUtils", "--------- onActivityStart() start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
        // The activity is only logged, and the provider receives none.
        ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_ON_ACTIVITY_START, null, null);
        Logger2.info("SessionUtils", "--------- onActivityStart() end, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
    }

    /**
     * 通知会话管理器，应用程序切换到后台
     *
     * @param isBackPressed 是否按下了后退键
     */
    public static void onActivityStop(Activity activity, boolean isBackPressed) {
        Logger2.info("SessionUtils", "--------- onActivityStop() start, activity = " + activity + ", thread id = " + Thread.currentThread().getId());

        // Although named ret, this bundle holds the call extras; the provider reads
        // EXTRA_IS_BACK_PRESSED from it.
        Bundle ret = new Bundle();
        ret.putBoolean(EXTRA_IS_BACK_PRESSED, isBackPressed);
        ContentProviderCaller.call(getSessionUri(BFApplication.getContext()), METHOD_ON_ACTIVITY_STOP, null, ret);

        Logger2.info("SessionUtils", "--------- onActivityStop() end, activity = " + activity + ", thread id = " + Thread.currentThread().getId());
    }
}
