/*
 * ContentProvider that serves config values across processes through call(), where the method
 * string picks a ConfigStore operation and the arguments and results travel in Bundles under
 * EXTRA_ keys. Stores are built lazily, one per config name, in a synchronized lookup, and the
 * name comes from the launch channel. Building a store also saves the current version info across
 * processes, so the next build can detect an upgrade. The query, insert, update, delete and type
 * methods do nothing.
 */
package com.pelvinia.common.config;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.util.DeviceInfo;
import app.util.LaunchTracker;
import app.util.Logger2;
import app.util.VersionInfo;
import com.pelvinia.common.preference.SharedPreferenceStore;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class RemoteConfigProvider extends ContentProvider {
    /**
     * Maps a config name to its store and is read or written only inside the synchronized
     * getConfig.
     */
    private HashMap<String, ConfigStore> configs = new HashMap<>();

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".framework_remoteconfig");
    }

    @Override
    public boolean onCreate() {
        // No setup happens here, because stores are built on the first call.
        return true;
    }

    private synchronized ConfigStore getConfig(String configName) {
        // A null or empty name falls back to the debug or release file, depending on
        // Logger2.isDebuggable.
        if (TextUtils.isEmpty(configName)) {
            if (Logger2.isDebuggable()) {
                configName = "config-d.ya";
            } else {
                configName = "config-r.ya";
            }
        }
        ConfigStore config = configs.get(configName);
        if (config == null) {
            config = new ConfigStore();
            // This is the version saved by the last store build; if it is null, the delete flag
            // below is false.
            VersionInfo lastInfo = VersionInfo.parse(SharedPreferenceStore.getInstance().getStringAcrossProcess("bf.app.config.LAST_VERSION_INFO", null));
            Logger2.info("RemoteConfigProvider", "onCreate(), config name = " + configName);
            // Cached config files are dropped after an app upgrade
            config.init(getContext(), configName, lastInfo != null && DeviceInfo.getVersionCode() > lastInfo.versionCode);
            // The current version is saved only after init, so the upgrade check compares against
            // the previous build. For example, a saved code of 40 and a current code of 41 give
            // true, and the next build compares 41 with 41 and gives false.
            VersionInfo currentInfo = new VersionInfo();
            currentInfo.versionCode = DeviceInfo.getVersionCode();
            currentInfo.osVersion = DeviceInfo.getOsVersion();
            currentInfo.versionName = DeviceInfo.getVersionName();
            SharedPreferenceStore.getInstance().putStringAcrossProcess("bf.app.config.LAST_VERSION_INFO", currentInfo.toString());

            // Caching the store means later calls with the same name reuse it without running init
            // or the version check again.
            configs.put(configName, config);
        }
        return config;
    }

    @Nullable
    @Override
    public Bundle call(String method, String arg, Bundle bundle) {
        // Each call resolves the store from the current channel, and an empty channel gives the
        // default file.
        ConfigStore config = getConfig(LaunchTracker.getChannel());
        Bundle result = new Bundle();
        // METHOD_INIT re-runs init on the cached store with the caller's file and delete flag.
        // This branch and every branch that reads a key path use the bundle directly, so they need
        // a non-null one.
        if ("METHOD_INIT".equals(method)) {
            config.init(getContext(), bundle.getString("EXTRA_YAML_CONFIG_FILE"), bundle.getBoolean("EXTRA_DELETE_CACHED_FILE"));
        } else if ("METHOD_IS_RESTRICT_USER".equals(method)) {
            result.putBoolean("EXTRA_IS_RESTRICT_USER", config.isRestrictUser());
        } else if ("METHOD_GET_SEGMENT_NAME".equals(method)) {
            result.putString("EXTRA_SEGMENT_NAME", config.getSegmentName());
        } else if ("METHOD_GET_INTEGER".equals(method)) {
            result.putInt("EXTRA_VALUE_RESULT", config.getInteger(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_STRING".equals(method)) {
            result.putString("EXTRA_VALUE_RESULT", config.getString(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_FLOAT".equals(method)) {
            result.putFloat("EXTRA_VALUE_RESULT", config.getFloat(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_BOOLEAN".equals(method)) {
            result.putBoolean("EXTRA_VALUE_RESULT", config.getBoolean(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_DATE".equals(method)) {
            // Dates, lists and maps go back as Serializable, and the list and map casts throw
            // ClassCastException if the returned object is not Serializable.
            result.putSerializable("EXTRA_VALUE_RESULT", config.getDate(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_LIST".equals(method)) {
            result.putSerializable("EXTRA_VALUE_RESULT", (Serializable) config.getList(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_MAP".equals(method)) {
            result.putSerializable("EXTRA_VALUE_RESULT", (Serializable) config.getMap(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_OPT_INTEGER".equals(method)) {
            // Each opt variant reads its default under EXTRA_DEFAULT_VALUE with the method's own
            // type. A missing int default becomes 0, because that is what Bundle.getInt returns
            // when the key is absent.
            result.putInt("EXTRA_VALUE_RESULT", config.optInteger(bundle.getInt("EXTRA_DEFAULT_VALUE"), bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_OPT_STRING".equals(method)) {
            result.putString("EXTRA_VALUE_RESULT", config.optString(bundle.getString("EXTRA_DEFAULT_VALUE"), bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_OPT_FLOAT".equals(method)) {
            result.putFloat("EXTRA_VALUE_RESULT", config.optFloat(bundle.getFloat("EXTRA_DEFAULT_VALUE"), bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_OPT_BOOLEAN".equals(method)) {
            result.putBoolean("EXTRA_VALUE_RESULT", config.optBoolean(bundle.getBoolean("EXTRA_DEFAULT_VALUE"), bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_OPT_DATE".equals(method)) {
            result.putSerializable("EXTRA_VALUE_RESULT", config.optDate((Date) bundle.getSerializable("EXTRA_DEFAULT_VALUE"), bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_CONFIG_MAP".equals(method)) {
            result.putSerializable("EXTRA_VALUE_RESULT", (Serializable) config.getConfigMap());
        } else if ("METHOD_EXISTS".equals(method)) {
            result.putBoolean("EXTRA_EXIST", config.exists(bundle.getStringArray("EXTRA_KEY_PATH")));
        } else if ("METHOD_GET_USER_LEVEL".equals(method)) {
            // No value is returned for this method
        } else if ("METHOD_FETCH_REMOTE".equals(method)) {
            // This only starts the fetch, with the force flag taken from the bundle, and puts
            // nothing in the result.
            config.fetchRemote(bundle.getBoolean("EXTRA_FETCH_REMOTE_FORCE"));
        } else if ("METHOD_GET_TEST_USER_TOKEN".equals(method)) {
            result.putInt("EXTRA_USER_TOKEN", config.getTestUserToken());
        } else if ("METHOD_SET_TEST_USER_TOKEN".equals(method)) {
            config.setTestUserToken(bundle.getInt("EXTRA_USER_TOKEN"));
        } else if ("METHOD_GET_RESTRICT_USER_DESCRIPTION".equals(method)) {
            result.putString("EXTRA_RESTRICT_USER_DESCRIPTION", config.getRestrictUserDescription());
        } else if ("METHOD_REFRESH_CONFIG".equals(method)) {
            config.refreshConfig();
        }
        // Unknown method names and the methods that only act return an empty Bundle.
        return result;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Cursor queries are not served, and all config access goes through call.
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
