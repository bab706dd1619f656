/*
 * Exposes the session manager to the rest of the app through ContentProvider.call: each method
 * name from SessionUtils is mapped to one SessionManager call, and the result is returned in a
 * Bundle under the matching SessionUtils key. The data operations are empty stubs, so the provider
 * serves only as that call endpoint and as the authority for the start and end change URIs.
 */
package com.pelvinia.app.framework.inner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 会话内容提供者
 */
public class SessionProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Does no setup here; the SessionManager instance is created lazily by the first call.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

	@Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extra) {
        // Always returned, and left empty for action methods and for unknown method names, so a
        // caller reading it gets false or 0.
        Bundle ret = new Bundle();
        if (SessionUtils.METHOD_ON_ACTIVITY_START.equals(method)) {
            // No activity is available here; SessionManager only uses the activity when logging.
            SessionManager.getInstance().onActivityStart(null);
        } else if (SessionUtils.METHOD_ON_ACTIVITY_STOP.equals(method)) {
            // The caller must supply extras holding EXTRA_IS_BACK_PRESSED, as
            // SessionUtils.onActivityStop does; a missing key reads as false, which leads to a
            // delayed end.
            SessionManager.getInstance().onActivityStop(null, extra.getBoolean(SessionUtils.EXTRA_IS_BACK_PRESSED));
        } else if (SessionUtils.METHOD_IS_SESSION_START.equals(method)) {
            boolean isStart = SessionManager.getInstance().isSessionStarted();
            ret.putBoolean(SessionUtils.EXTRA_IS_SESSION_START, isStart);
        } else if (SessionUtils.METHOD_GET_CURRENT_SESSION_ID.equals(method)) {
            int sessionId = SessionManager.getInstance().getSessionId();
            ret.putInt(SessionUtils.EXTRA_SESSION_ID, sessionId);
        } else if (SessionUtils.METHOD_GET_CURRENT_SESSION_START_TIME.equals(method)) {
            // EXTRA_TIME is shared by all three time methods; the method name alone decides which
            // time it holds.
            ret.putLong(SessionUtils.EXTRA_TIME, SessionManager.getInstance().getSessionStartTime());
        } else if (SessionUtils.METHOD_GET_FIRST_SESSION_START_TIME.equals(method)) {
            long firstTime = SessionManager.getInstance().getFirstSessionStartTime();
            ret.putLong(SessionUtils.EXTRA_TIME, firstTime);
        } else if (SessionUtils.METHOD_GET_LAST_SESSION_END_TIME.equals(method)) {
            long lastTime = SessionManager.getInstance().getLastSessionEndTime();
            ret.putLong(SessionUtils.EXTRA_TIME, lastTime);
        } else if (SessionUtils.METHOD_GET_TOTAL_USAGE_SECONDS.equals(method)) {
            float secs = SessionManager.getInstance().getTotalUsageSeconds();
            ret.putFloat(SessionUtils.EXTRA_TOTAL_USAGE_SECONDS, secs);
        } else if (SessionUtils.METHOD_ENABLE_SESSION_EVENT.equals(method)) {
            // A missing EXTRA_ENABLE key reads as false, which disables the announcements and
            // defers session starts.
            boolean enable = extra.getBoolean(SessionUtils.EXTRA_ENABLE);
            SessionManager.getInstance().setSessionEventEnabled(enable);
        } else if (SessionUtils.METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION.equals(method)) {
            boolean isFirst = SessionManager.getInstance().isFirstSessionSinceInstallation();
            ret.putBoolean(SessionUtils.EXTRA_IS_FIRST_SESSION, isFirst);
        } else if (SessionUtils.METHOD_IS_FIRST_SESSION_SINCE_UPGRADE.equals(method)) {
            boolean isFirst = SessionManager.getInstance().isFirstSessionSinceUpgrade();
            ret.putBoolean(SessionUtils.EXTRA_IS_FIRST_SESSION, isFirst);
        } else if (SessionUtils.METHOD_IS_FIRST_SESSION_SINCE_OS_UPGRADE.equals(method)) {
            boolean isFirst = SessionManager.getInstance().isFirstSessionSinceOsUpgrade();
            ret.putBoolean(SessionUtils.EXTRA_IS_FIRST_SESSION, isFirst);
        } else if (SessionUtils.METHOD_FORCE_END_SESSION.equals(method)) {
            // Ends the session even if none is marked started; see forceEndSession.
            SessionManager.getInstance().forceEndSession();
        }
        return ret;
    }

	@Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

	@Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Insert, delete, update and getType do nothing and return null or 0.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
