/*
 * Keeps one merged config map and hands out typed values from it. init must run first, since it
 * sets the context and config name every other method needs. refreshConfig reads the asset, merges
 * the decrypted cache over it and swaps the result in whole, then broadcasts whether it changed.
 * fetchRemote takes the URL from that same map, saves a good download to the cache and calls
 * refreshConfig again. Readers walk key paths through the current map, and each typed getter falls
 * back to a default on a missing or wrong-typed value.
 */
package com.pelvinia.common.config;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.core.common.connection.Connection;
import app.core.common.connection.http.HttpRequest;
import app.toolkit.commons.system.PermissionUtils;
import app.util.EncryptedJsonFile;
import app.util.ErrorDetail;
import app.util.Logger2;

import lib.app.commons.notification.NotificationCenter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One config: the local asset named by the config name, with the last remote config laid over it.
 * The remote config is kept in an encrypted cache file until an upgrade drops it. Every load is
 * announced as CONFIG_LOAD_FINISHED, telling whether the values changed.
 */
public class ConfigStore {
    private static final String TAG = "ConfigStore";
    private static final String ACTION_CONFIG_LOAD_FINISHED = "bf.commons.config.CONFIG_LOAD_FINISHED";
    /**
     * This path is read from the merged map itself, so the URL can come from the asset or from an
     * earlier cached download.
     */
    private static final String[] REMOTE_URL_PATH = {"libCommons", "RemoteConfig", "URL"};
    private static final String[] SEGMENT_NAME_PATH = {"SegmentName"};
    /**
     * Stored in the preferences file named by TAG, not in the config map.
     */
    private static final String PREF_KEY_TEST_USER_TOKEN = "bf.config.TEST_USER_TOKEN";

    private Context context;
    private String configName;
    /**
     * Replaced whole and never changed in place, so readers outside the lock always see a finished
     * merge.
     */
    private volatile Map<String, Object> configMap = new LinkedHashMap<>();
    /**
     * Guarded by this object's lock; it is set when a fetch starts and cleared by fetchFinished.
     */
    private boolean fetching;

    public synchronized void init(Context context, String configName, boolean deleteCachedFile) {
        this.context = context;
        this.configName = configName;
        // File.delete returns false when there is no cache, so nothing is logged in that case.
        if (deleteCachedFile && getCacheFile().delete()) {
            Logger2.info(TAG, "cached remote config dropped: " + configName);
        }
        refreshConfig();
    }

    /**
     * Reads the local config and the cached remote one again.
     */
    public synchronized void refreshConfig() {
        // A new map is built on each call, and merge writes into it, so the asset's values form
        // the base layer.
        Map<String, Object> config = readLocalConfig();
        File cacheFile = getCacheFile();
        if (cacheFile.exists()) {
            try (InputStream inputStream = new FileInputStream(cacheFile)) {
                merge(config, EncryptedJsonFile.readJsonMap(inputStream));
            } catch (IOException e) {
                // If the cache can't be read, the values loaded are the asset's alone.
                Logger2.error(TAG, "cached remote config unreadable: " + e);
            }
        }
        // Map equality compares nested content. With no asset and no cache, the empty result
        // equals the initial empty map, so changed is false.
        boolean changed = !config.equals(configMap);
        // The field is assigned only after merging, so getValue never walks a half-built map.
        configMap = config;

        Intent intent = new Intent(ACTION_CONFIG_LOAD_FINISHED);
        // setPackage keeps the broadcast inside this app, and the permission further limits its
        // receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(NotificationCenter.EXTRA_IS_CHANGED, changed);
        context.sendBroadcast(intent, PermissionUtils.getBroadcastPermission(context));
    }

    /**
     * Downloads the remote config off the calling thread; a success is cached and loaded, a
     * failure keeps the values as they are. At start-up the activity's forced fetch and the session
     * start's plain one come together: a plain fetch is dropped while another is under way.
     */
    public void fetchRemote(boolean force) {
        // An empty URL, including one that is missing from the config, means no fetch is made.
        String url = getString(REMOTE_URL_PATH);
        synchronized (this) {
            // A forced call goes ahead even while another fetch is running. A plain call returns
            // at once in that case.
            if (TextUtils.isEmpty(url) || (fetching && !force)) {
                return;
            }
            fetching = true;
        }
        Connection connection = new Connection(url, HttpRequest.Method.GET);
        connection.setConnectionFinishedListener(new Connection.ConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(Connection connection) {
                // The body is parsed before the success check; an error status or an empty map
                // leaves the cache and the values untouched.
                Map<String, Object> remoteConfig = EncryptedJsonFile.readJsonMap(new ByteArrayInputStream(connection.getResponseBody()));
                if (connection.isSucceeded() && !remoteConfig.isEmpty()) {
                    // The cache must be written before refreshConfig runs, because refreshConfig
                    // reads the remote layer only from this file.
                    EncryptedJsonFile.saveJsonEncrypted(new JSONObject(remoteConfig), getCacheFile());
                    refreshConfig();
                } else {
                    Logger2.error(TAG, "remote config not loaded from " + connection.getResponseBody().length + " bytes");
                }
                // The flag is cleared on success and on failure alike, so the next plain fetch can
                // start.
                fetchFinished();
            }

            @Override
            public void onConnectionFailed(Connection connection, ErrorDetail error) {
                Logger2.error(TAG, "remote config fetch failed: " + error);
                fetchFinished();
            }
        });
        connection.start();
    }

    private synchronized void fetchFinished() {
        fetching = false;
    }

    /**
     * Returns the map as it is now; a later refresh replaces the field and leaves this map as it
     * was.
     */
    public Map<String, Object> getConfigMap() {
        return configMap;
    }

    public boolean exists(String[] keyPath) {
        // Any non-null value counts, a nested map included.
        return getValue(keyPath) != null;
    }

    /**
     * A user placed in a named segment by the config.
     */
    public boolean isRestrictUser() {
        // A missing or empty SegmentName means the user is not restricted.
        return !TextUtils.isEmpty(getSegmentName());
    }

    public String getSegmentName() {
        return getString(SEGMENT_NAME_PATH);
    }

    public String getRestrictUserDescription() {
        return getSegmentName();
    }

    public int getInteger(String[] keyPath) {
        return optInteger(0, keyPath);
    }

    public String getString(String[] keyPath) {
        return optString("", keyPath);
    }

    public float getFloat(String[] keyPath) {
        return optFloat(0f, keyPath);
    }

    public boolean getBoolean(String[] keyPath) {
        return optBoolean(false, keyPath);
    }

    public Date getDate(String[] keyPath) {
        return optDate(null, keyPath);
    }

    public List<?> getList(String[] keyPath) {
        Object value = getValue(keyPath);
        return value instanceof List ? (List<?>) value : null;
    }

    public Map<?, ?> getMap(String[] keyPath) {
        Object value = getValue(keyPath);
        return value instanceof Map ? (Map<?, ?>) value : null;
    }

    public int optInteger(int defaultValue, String[] keyPath) {
        Object value = getValue(keyPath);
        // Only a Number counts: 2.9 gives 2, while the string "5" gives the default.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public String optString(String defaultValue, String[] keyPath) {
        Object value = getValue(keyPath);
        // Any value is turned to text, so the number 5 gives "5" and a map gives its toString.
        return value == null ? defaultValue : value.toString();
    }

    public float optFloat(float defaultValue, String[] keyPath) {
        Object value = getValue(keyPath);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public boolean optBoolean(boolean defaultValue, String[] keyPath) {
        Object value = getValue(keyPath);
        // Only a real Boolean counts; the string "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * Dates are written "yyyy-MM-dd HH:mm:ss" in the config.
     */
    public Date optDate(Date defaultValue, String[] keyPath) {
        Object value = getValue(keyPath);
        if (value instanceof String) {
            try {
                // The text is parsed in the default time zone, and a new formatter is made on each
                // call.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse((String) value);
            } catch (ParseException e) {
                Logger2.error(TAG, "not a date: " + value);
            }
        }
        return defaultValue;
    }

    public int getTestUserToken() {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt(PREF_KEY_TEST_USER_TOKEN, 0);
    }

    public void setTestUserToken(int token) {
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putInt(PREF_KEY_TEST_USER_TOKEN, token).apply();
    }

    /**
     * Walks nested maps along the key path; null when a key is missing.
     */
    private Object getValue(String[] keyPath) {
        // The volatile field is read once, so a single walk stays on one map even if a refresh
        // swaps it partway.
        Object value = configMap;
        for (String key : keyPath) {
            // For the path {"a","b"}, where "a" holds a string, the result is null. An empty path
            // returns the whole map.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    private Map<String, Object> readLocalConfig() {
        try (InputStream inputStream = context.getAssets().open(configName)) {
            return EncryptedJsonFile.readJsonMap(inputStream);
        } catch (IOException e) {
            Logger2.error(TAG, "no local config " + configName + ": " + e);
            // With no asset, the base is empty and the cached remote values make up the whole
            // config.
            return new LinkedHashMap<>();
        }
    }

    private File getCacheFile() {
        // Kept under the files directory as the config name plus ".remote".
        return new File(context.getFilesDir(), configName + ".remote");
    }

    /**
     * Lays over onto base: nested maps are merged, any other value replaces base's.
     */
    private static void merge(Map<String, Object> base, Map<String, Object> over) {
        // Laying {A:{y:3},B:4} over {A:{x:1,y:2}} gives {A:{x:1,y:3},B:4}. When only one side is a
        // map, the overlay value replaces the base value whole.
        for (Map.Entry<String, Object> entry : over.entrySet()) {
            Object baseValue = base.get(entry.getKey());
            if (baseValue instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) baseValue, (Map<String, Object>) entry.getValue());
            } else {
                base.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
