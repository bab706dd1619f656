/*
 * Serves typed preference reads, writes, removes, clears and contains checks for named
 * SharedPreferences files, dispatched by method name through call() under one lock on the static
 * memoryCache. Plain writes update memoryCache at once, post the disk commit to the handler from
 * AnalyticsDispatcher.getHandler(), notify observers on a per-file, per-key URI and, in debug
 * builds, record the key as put. Plain reads ask getFromMemory first and fall back to disk only
 * when it returns null. clearedFiles makes every uncached key of a plainly cleared file read as
 * its default, and statusByKey backs debug-only checks that memory and the recorded put/remove
 * status agree.
 */
package com.pelvinia.common.preference;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.util.Logger2;

import com.pelvinia.common.analytics.AnalyticsDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Exposes SharedPreferences through call(). Plain methods answer from a per-file memory cache and
 * write to disk later on the AnalyticsDispatcher handler; the *_STABLE methods read and write
 * SharedPreferences directly and bypass that cache, but for a stable remove, which also marks the
 * key removed in it. The query, insert, update and delete paths do
 * nothing.
 */
public class PreferenceProvider extends ContentProvider {
    private static final String TAG = PreferenceProvider.class.getSimpleName();

    /**
     * Appended to the package name to form the provider authority in getPreferenceUri.
     */
    private static final String SP_PROVIDER_SUFFIX = "framework_preference";

    /**
     * Each name selects one branch in call(); a name matching none of them still gets an empty,
     * non-null Bundle back.
     */
    private static final String METHOD_CONTAINS = "METHOD_CONTAINS";
    private static final String METHOD_CONTAINS_STABLE = "METHOD_CONTAINS_STABLE";
    private static final String METHOD_CLEAR = "METHOD_CLEAR";
    private static final String METHOD_CLEAR_STABLE = "METHOD_CLEAR_STABLE";
    private static final String METHOD_REMOVE = "METHOD_REMOVE";
    private static final String METHOD_REMOVE_STABLE = "METHOD_REMOVE_STABLE";
    private static final String METHOD_GET_INT = "METHOD_GET_INT";
    private static final String METHOD_GET_STRING = "METHOD_GET_STRING";
    private static final String METHOD_GET_LONG = "METHOD_GET_LONG";
    private static final String METHOD_GET_FLOAT = "METHOD_GET_FLOAT";
    private static final String METHOD_GET_BOOLEAN = "METHOD_GET_BOOLEAN";
    private static final String METHOD_PUT_INT = "METHOD_PUT_INT";
    private static final String METHOD_PUT_STRING = "METHOD_PUT_STRING";
    private static final String METHOD_PUT_LONG = "METHOD_PUT_LONG";
    private static final String METHOD_PUT_FLOAT = "METHOD_PUT_FLOAT";
    private static final String METHOD_PUT_BOOLEAN = "METHOD_PUT_BOOLEAN";
    private static final String METHOD_GET_INT_STABLE = "METHOD_GET_INT_STABLE";
    private static final String METHOD_GET_STRING_STABLE = "METHOD_GET_STRING_STABLE";
    private static final String METHOD_GET_LONG_STABLE = "METHOD_GET_LONG_STABLE";
    private static final String METHOD_GET_FLOAT_STABLE = "METHOD_GET_FLOAT_STABLE";
    private static final String METHOD_GET_BOOLEAN_STABLE = "METHOD_GET_BOOLEAN_STABLE";
    private static final String METHOD_PUT_INT_STABLE = "METHOD_PUT_INT_STABLE";
    private static final String METHOD_PUT_STRING_STABLE = "METHOD_PUT_STRING_STABLE";
    private static final String METHOD_PUT_LONG_STABLE = "METHOD_PUT_LONG_STABLE";
    private static final String METHOD_PUT_FLOAT_STABLE = "METHOD_PUT_FLOAT_STABLE";
    private static final String METHOD_PUT_BOOLEAN_STABLE = "METHOD_PUT_BOOLEAN_STABLE";

    /**
     * Getters and setters exchange values under EXTRA_VALUE, but the contains methods answer under
     * the queried key itself.
     */
    private static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";
    private static final String EXTRA_KEY = "EXTRA_KEY";
    private static final String EXTRA_VALUE = "EXTRA_VALUE";
    private static final String EXTRA_DEFAULT_VALUE = "EXTRA_DEFAULT_VALUE";

    // A value equal to memoryCache itself marks a key as removed
    private static final Map<String, Map<String, Object>> memoryCache = new HashMap<>();
    /**
     * Only METHOD_CLEAR writes here, always true, and nothing in this class removes an entry, so
     * once a file is plainly cleared every key without a memory entry reads as its default and
     * reports not-contained for the rest of the process.
     */
    private static final Map<String, Boolean> clearedFiles = new HashMap<>();
    
    /**
     * Creates the per-file map on first use; later calls reuse it, so one file's keys all live in
     * a single inner map.
     */
    private void putMemory(String fileName, String key, Object value) {
        Map<String, Object> map = memoryCache.get(fileName);
        if (map == null) {
            map = new HashMap<>();
            map.put(key, value);
            memoryCache.put(fileName, map);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Debug-only record of the last put or remove per key, indexed by fileName concatenated
     * directly with key, holding STATUS_PUT or STATUS_REMOVE.
     */
    private static Map<String, Object> statusByKey = new HashMap<>();
    
    /**
     * Called when memory holds the removed marker for a key; throws in debug builds if the record
     * says the last operation was a put, meaning memory and record disagree.
     */
    private void checkNotPut(String fileName, String key) {
        if(Logger2.isDebuggable()) {
            Object status = statusByKey.get(fileName + key);
            if(STATUS_PUT.equals(status)) {
                throw new RuntimeException("PreferenceProvider STATUS_ERROR");
            }
        }
    }
    
    /**
     * Mirror of checkNotPut: called when memory holds a real value, and throws in debug builds if
     * the record says the key was removed.
     */
    private void checkNotRemoved(String fileName, String key) {
        if(Logger2.isDebuggable()) {
            Object status = statusByKey.get(fileName + key);
            if(STATUS_REMOVE.equals(status)) {
                throw new RuntimeException("PreferenceProvider STATUS_ERROR");
            }
        }
    }
    
    /**
     * A put overwrites any earlier STATUS_REMOVE for the same key, so put-after-remove passes the
     * checks.
     */
    private void markPut(String fileName, String key) {
        if(Logger2.isDebuggable()) {
            statusByKey.put(fileName + key, STATUS_PUT);
        }
    }
    
    private void markRemoved(String fileName, String key) {
        if(Logger2.isDebuggable()) {
            statusByKey.put(fileName + key, STATUS_REMOVE);
        }
    }
    
    private static final String STATUS_PUT = "STATUS_PUT";
    private static final String STATUS_REMOVE = "STATUS_REMOVE";

    public static Uri getPreferenceUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + "." + SP_PROVIDER_SUFFIX);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Nothing to prepare up front, since each call() fetches its SharedPreferences by file name.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns null only when no Context is attached yet; otherwise always a Bundle, empty for
     * writes, clears, removes and unknown methods. extras must not be null and must name the file
     * under EXTRA_FILE_NAME.
     */
    @Override
    @Nullable
    public Bundle call(String method, String arg, Bundle extras) {
        if (getContext() == null) {
            return null;
        }

        // The lock is the static memoryCache, so every caller thread and provider instance sees
        // memoryCache, clearedFiles and statusByKey change atomically; the posted runnables run
        // outside the lock and touch only SharedPreferences, logging and analytics.
        synchronized (memoryCache) {
            Bundle result = new Bundle();
            final String fileName = extras.getString(EXTRA_FILE_NAME);
            final SharedPreferences prefs = getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // Order matters: a memory entry wins, then the cleared flag, and only then disk,
            // because disk may still hold values whose removal or clear has been posted but not
            // yet run.
            if (METHOD_CONTAINS.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                Map<String, Object> map = memoryCache.get(fileName);
                if(map != null && map.containsKey(key)) {
                    // Identity check against the marker: after putBoolean("a", true) then
                    // remove("a"), map.get("a") is memoryCache, so contains answers false even if
                    // disk still has "a".
                    if(map.get(key) == memoryCache) {
                        Logger2.debug(TAG, fileName + " - " + key + ": provider contains not in memory");
                        result.putBoolean(key, false);
                        checkNotPut(fileName, key);
                    } else {
                        Logger2.debug(TAG, fileName + " - " + key + ": provider contains in memory");
                        result.putBoolean(key, true);
                    }
                } else if(Boolean.TRUE == clearedFiles.get(fileName)) {
                    Logger2.debug(TAG, fileName + " - " + key + ": provider contains had clear");
                    result.putBoolean(key, false);
                } else {
                    Logger2.debug(TAG, fileName + " - " + key + ": provider contains in sp");
                    result.putBoolean(key, prefs.contains(key));
                }
            } else if(METHOD_CONTAINS_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                // Reads disk only, ignoring both the memory marker and clearedFiles.
                result.putBoolean(key, prefs.contains(key));
            } else if (METHOD_CLEAR_STABLE.equals(method)) {
                Logger2.debug(TAG, fileName + " - provider clear from SP");
                // Leaves memoryCache and clearedFiles untouched, so plain reads of keys cached in
                // memory keep returning the cached values.
                prefs.edit().clear().apply();
            } else if (METHOD_CLEAR.equals(method)) {
                // The START event here is paired with the END event logged by the posted runnable
                // once the disk write has run.
                AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
                Logger2.debug(TAG, fileName + " - provider clear");
                
                // Every cached entry, real values included, is turned into the removed marker
                // through the iterator's setValue, which changes values without altering the map's
                // structure, and each key is recorded as removed.
                Map<String, Object> map = memoryCache.get(fileName);
                if(map != null) {
                    Iterator<Entry<String, Object>> it = map.entrySet().iterator();
                    while(it.hasNext()) {
                        Entry<String, Object> entry = it.next();
                        entry.setValue(memoryCache);
                        markRemoved(fileName, entry.getKey());
                    }
                }
                
                // Set before the disk clear is posted so that reads arriving in between already
                // answer defaults instead of stale disk values.
                clearedFiles.put(fileName, true);
                
                AnalyticsDispatcher.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Logger2.debug(TAG, fileName + " : provider clear from SP");
                        prefs.edit().clear().commit();
                        AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
                    }
                });
            } else if (METHOD_REMOVE.equals(method)) {
                AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
                final String key = extras.getString(EXTRA_KEY);
                // The disk removal is only queued; the marker set below in the same locked block
                // is what hides the old disk value from plain reads until the runnable commits.
                AnalyticsDispatcher.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().remove(key).commit();
                        Logger2.debug(TAG, fileName + " - " + key + ": provider remove from SP");
                        AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
                    };
                });
                // Same effect as putMemory(fileName, key, memoryCache): the key's memory entry
                // becomes the removed marker.
                Map<String, Object> map = memoryCache.get(fileName);
                if(map == null) {
                    map = new HashMap<>();
                    map.put(key, memoryCache);
                    memoryCache.put(fileName, map);
                } else {
                    map.put(key, memoryCache);
                }
                Logger2.debug(TAG, fileName + " - " + key + ": provider remove from memory");
                markRemoved(fileName, key);
            } else if (METHOD_REMOVE_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                // Writes disk directly and puts the removed marker in memory, so plain reads no
                // longer serve a cached value and agree with the debug record.
                prefs.edit().remove(key).apply();
                putMemory(fileName, key, memoryCache);
                markRemoved(fileName, key);
            } else if (METHOD_GET_INT.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                // Bundle.getInt yields 0 when no default was sent; the value is boxed so it can
                // pass through getFromMemory as an Object.
                Integer defaultValue = extras.getInt(EXTRA_DEFAULT_VALUE);
                Object obj = getFromMemory(fileName, key, defaultValue);
                // A non-null obj is either the cached value or the default for a removed key or
                // cleared file; the Integer cast requires the key to have been put as an int.
                // Example: putInt("count", 3) then getInt with default 0 gives 3 from memory;
                // after remove it gives 0; a never-cached key in an uncleared file goes to disk.
                if(obj!=null) {
                    result.putInt(EXTRA_VALUE, (Integer)obj);
                } else {
                    result.putInt(EXTRA_VALUE, prefs.getInt(key, defaultValue));
                    Logger2.debug(TAG, fileName + " - " + key + ": provider getInt from SP");
                }
            } else if (METHOD_GET_STRING.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                String defaultValue = extras.getString(EXTRA_DEFAULT_VALUE);
                Object obj = getFromMemory(fileName, key, defaultValue);
                Map<String, Object> map = memoryCache.get(fileName);
                // A null default, or a null put, can be memory's answer too: disk is read only
                // when memory holds nothing for the key and the file was never cleared.
                if(obj!=null || (map != null && map.containsKey(key)) || Boolean.TRUE == clearedFiles.get(fileName)) {
                    result.putString(EXTRA_VALUE, (String)obj);
                } else {
                    result.putString(EXTRA_VALUE, prefs.getString(key, defaultValue));
                    Logger2.debug(TAG, fileName + " - " + key + ": provider getString from SP");
                }
            } else if (METHOD_GET_LONG.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                // Same memory-then-disk order as getInt; Bundle.getLong gives 0L when no default
                // was sent.
                Long defaultValue = extras.getLong(EXTRA_DEFAULT_VALUE);
                Object obj = getFromMemory(fileName, key, defaultValue);
                if(obj!=null) {
                    result.putLong(EXTRA_VALUE, (Long)obj);
                } else {
                    result.putLong(EXTRA_VALUE, prefs.getLong(key, defaultValue));
                    Logger2.debug(TAG, fileName + " - " + key + ": provider getLong from SP");
                }
            } else if (METHOD_GET_FLOAT.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                Float defaultValue = extras.getFloat(EXTRA_DEFAULT_VALUE);
                Object obj = getFromMemory(fileName, key, defaultValue);
                // The Float cast requires the key to have been put as a float; a cached value of
                // another type would fail here.
                if(obj!=null) {
                    result.putFloat(EXTRA_VALUE, (Float)obj);
                } else {
                    result.putFloat(EXTRA_VALUE, prefs.getFloat(key, defaultValue));
                    Logger2.debug(TAG, fileName + " - " + key + ": provider getFloat from SP");
                }
            } else if (METHOD_GET_BOOLEAN.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                Boolean defaultValue = extras.getBoolean(EXTRA_DEFAULT_VALUE);
                Object obj = getFromMemory(fileName, key, defaultValue);
                // getFromMemory returns the boxed default for removed or cleared keys, so false
                // from memory is still non-null and disk is skipped.
                if(obj!=null) {
                    result.putBoolean(EXTRA_VALUE, (Boolean)obj);
                } else {
                    result.putBoolean(EXTRA_VALUE, prefs.getBoolean(key, defaultValue));
                    Logger2.debug(TAG, fileName + " - " + key + ": provider getBoolean from SP");
                }
            } else if (METHOD_PUT_INT.equals(method)) {
                AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
                final String key = extras.getString(EXTRA_KEY);
                // Memory is written first and synchronously, so any read through call() right
                // after this returns sees the new value even though disk is updated later.
                putMemory(fileName, key, extras.getInt(EXTRA_VALUE));
                Logger2.debug(TAG, fileName + " - " + extras.getString(EXTRA_KEY) + ": provider putInt into memory");
                
                // The runnable reads the value again from the captured extras rather than from
                // memory, so the disk write uses the exact value passed in this call.
                AnalyticsDispatcher.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putInt(key, extras.getInt(EXTRA_VALUE)).commit();
                        Logger2.debug(TAG, fileName + " - " + key + ": provider putInt into SP");
                        AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
                    };
                });
                // Observers are notified before the disk commit runs; they must read back through
                // call() to see the new value rather than opening the file directly.
                notifyChanged(fileName, key);
                markPut(fileName, key);
            } else if (METHOD_PUT_STRING.equals(method)) {
                AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
                final String key = extras.getString(EXTRA_KEY);
                // A null string value is cached as a real entry, and the METHOD_GET_STRING branch
                // then returns null for it without consulting disk.
                putMemory(fileName, key, extras.getString(EXTRA_VALUE));
                Logger2.debug(TAG, fileName + " - " + key + ": provider putString into memory");
                
                AnalyticsDispatcher.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putString(key, extras.getString(EXTRA_VALUE)).commit();
                        Logger2.debug(TAG, fileName + " - " + key + ": provider putString into SP");
                        AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
                    };
                });
                notifyChanged(fileName, key);
                markPut(fileName, key);
            } else if (METHOD_PUT_LONG.equals(method)) {
                AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
                final String key = extras.getString(EXTRA_KEY);
                // Stored boxed as a Long, which the METHOD_GET_LONG branch casts back.
                putMemory(fileName, key, extras.getLong(EXTRA_VALUE));
                Logger2.debug(TAG, fileName + " - " + key + ": provider putLong into memory");
                
                AnalyticsDispatcher.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putLong(key, extras.getLong(EXTRA_VALUE)).commit();
                        Logger2.debug(TAG, fileName + " - " + key + ": provider putLong into SP");
                        AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
                    };
                });
                notifyChanged(fileName, key);
                markPut(fileName, key);
            } else if (METHOD_PUT_FLOAT.equals(method)) {
                AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
                final String key = extras.getString(EXTRA_KEY);
                // Stored boxed as a Float, which the METHOD_GET_FLOAT branch casts back.
                putMemory(fileName, key, extras.getFloat(EXTRA_VALUE));
                Logger2.debug(TAG, fileName + " - " + key + ": provider putFloat into memory");
                
                AnalyticsDispatcher.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putFloat(key, extras.getFloat(EXTRA_VALUE)).commit();
                        Logger2.debug(TAG, fileName + " - " + key + ": provider putFloat into SP");
                        AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
                    };
                });
                notifyChanged(fileName, key);
                markPut(fileName, key);
            } else if (METHOD_PUT_BOOLEAN.equals(method)) {
                AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
                final String key = extras.getString(EXTRA_KEY);
                // Stored boxed as a Boolean, which the METHOD_GET_BOOLEAN branch casts back.
                putMemory(fileName, key, extras.getBoolean(EXTRA_VALUE));
                Logger2.debug(TAG, fileName + " - " + key + ": provider putBoolean into memory");
                
                AnalyticsDispatcher.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        prefs.edit().putBoolean(key, extras.getBoolean(EXTRA_VALUE)).commit();
                        Logger2.debug(TAG, fileName + " - " + key + ": provider putBoolean into SP");
                        AnalyticsDispatcher.logEvent("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
                    };
                });
                notifyChanged(fileName, key);
                markPut(fileName, key);
            } else if (METHOD_GET_INT_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                Integer defaultValue = extras.getInt(EXTRA_DEFAULT_VALUE);
                // Disk-only read: right after a plain put whose commit has not yet run, this
                // returns the older disk value, and after a plain clear or remove it can still
                // return the old value until the posted write lands.
                result.putInt(EXTRA_VALUE, prefs.getInt(key, defaultValue));
            } else if (METHOD_GET_STRING_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                String defaultValue = extras.getString(EXTRA_DEFAULT_VALUE);
                result.putString(EXTRA_VALUE, prefs.getString(key, defaultValue));
            } else if (METHOD_GET_LONG_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                Long defaultValue = extras.getLong(EXTRA_DEFAULT_VALUE);
                result.putLong(EXTRA_VALUE, prefs.getLong(key, defaultValue));
            } else if (METHOD_GET_FLOAT_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                Float defaultValue = extras.getFloat(EXTRA_DEFAULT_VALUE);
                result.putFloat(EXTRA_VALUE, prefs.getFloat(key, defaultValue));
            } else if (METHOD_GET_BOOLEAN_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                Boolean defaultValue = extras.getBoolean(EXTRA_DEFAULT_VALUE);
                result.putBoolean(EXTRA_VALUE, prefs.getBoolean(key, defaultValue));
            } else if (METHOD_PUT_INT_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                // apply() updates the in-process SharedPreferences at once and writes disk in the
                // background; memoryCache and statusByKey are not updated here.
                prefs.edit().putInt(key, extras.getInt(EXTRA_VALUE)).apply();
                notifyChanged(fileName, key);
            } else if (METHOD_PUT_STRING_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                prefs.edit().putString(key, extras.getString(EXTRA_VALUE)).apply();
                notifyChanged(fileName, key);
            } else if (METHOD_PUT_LONG_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                prefs.edit().putLong(key, extras.getLong(EXTRA_VALUE)).apply();
                notifyChanged(fileName, key);
            } else if (METHOD_PUT_FLOAT_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                prefs.edit().putFloat(key, extras.getFloat(EXTRA_VALUE)).apply();
                notifyChanged(fileName, key);
            } else if (METHOD_PUT_BOOLEAN_STABLE.equals(method)) {
                String key = extras.getString(EXTRA_KEY);
                prefs.edit().putBoolean(key, extras.getBoolean(EXTRA_VALUE)).apply();
                notifyChanged(fileName, key);
            }
            // The result is built inside the lock, so it reflects memory and clearedFiles as they
            // stood for this one call.
            return result;
        }
    }

    /**
     * Three outcomes: null when memory has no entry and the file was never plainly cleared,
     * telling the caller to read disk; defaultValue when the key is marked removed or the file was
     * cleared; otherwise the cached object. Example: after clear, an uncached key with default 5
     * returns 5.
     */
    private Object getFromMemory(String fileName, String key, Object defaultValue) {
        Map<String, Object> map = memoryCache.get(fileName);
        if(map == null || !map.containsKey(key)) {
            if(Boolean.TRUE == clearedFiles.get(fileName)) {
                if(defaultValue!=null) {
                    Logger2.debug(TAG, fileName + " - " + key + ": provider " + defaultValue.getClass().getSimpleName() + " value clear");
                } else {
                    Logger2.debug(TAG, fileName + " - " + key + ": provider null value clear");
                }
                return defaultValue;
            }
            return null;
        }
        // Identity comparison, not equals, so no stored value can be mistaken for the marker; only
        // the memoryCache instance itself means removed.
        if (map.get(key) == memoryCache) {
            checkNotPut(fileName, key);
            if(defaultValue!=null) {
                Logger2.debug(TAG, fileName + " - " + key + ": provider " + defaultValue.getClass().getSimpleName() + " value removed");
            } else {
                Logger2.debug(TAG, fileName + " - " + key + ": provider null value removed");
            }
            return defaultValue;
        } else {
            checkNotRemoved(fileName, key);
            if(defaultValue!=null) {
                Logger2.debug(TAG, fileName + " - " + key + ": provider " + defaultValue.getClass().getSimpleName() + "from memory");
            } else {
                Logger2.debug(TAG, fileName + " - " + key + ": provider null value from memory");
            }
            return map.get(key);
        }
    }

    private void notifyChanged(String fileName, String key) {
        getContext().getContentResolver().notifyChange(Uri.parse(getPreferenceUri(getContext()) + "/" + fileName + "/" + key), null);
    }
}
