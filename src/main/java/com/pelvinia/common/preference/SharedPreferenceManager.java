/*
 * Stores typed preference values for one named file, either in this process or through a content
 * provider. The local path keeps a static in-memory map for each file name and answers reads from
 * it first, falling back to SharedPreferences. Writes and clears update that map under a lock and
 * then post the disk commit to the handler from AnalyticsDispatcher, so reads see new values
 * before the commit runs. The public accessors pick a path from PreferenceStore.strictMode and,
 * for most of them, from whether the file is the default one named after the package. The provider
 * path packs the file name, key and value into a Bundle and calls a provider method by name.
 */
package com.pelvinia.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.util.ContentProviderCaller;
import app.util.Logger2;

import com.pelvinia.common.analytics.AnalyticsDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances are the shared one for the default file or a fresh one per create call, but all
 * instances with the same fileName share one cache map and one cleared flag through the static
 * fields.
 */
public class SharedPreferenceManager extends PreferenceBase {
    private final static String TAG = "d";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile SharedPreferenceManager instance;

    /**
     * Keyed by file name, then by preference key; static so that instances for the same file see
     * each other's writes. It is also the lock for every local read, write and clear. The map
     * itself is the sentinel value for a removed entry, and no put method can store it because
     * they only take primitives and strings.
     */
    private final static Map<String, Map<String, Object>> memoryCache = new HashMap<>();
    /**
     * Set to true for a file once clearLocal runs. Reads that miss the cache then return the
     * default instead of reading disk, where the posted clear may not have been committed yet.
     */
    private final static Map<String, Boolean> clearedFiles = new HashMap<>();

    /**
     * Name of the SharedPreferences file, the key into memoryCache and clearedFiles, and the value
     * sent as EXTRA_FILE_NAME to the provider.
     */
    private String fileName;
    private String packageName;
    /**
     * Application context passed to every provider call.
     */
    private Context appContext;
    private SharedPreferences sharedPreferences;

    /**
     * Default file: the package name plus "_preferences", so package p gives p_preferences. The
     * strict-mode accessors compare fileName against this same string to choose between the
     * provider and the local path.
     */
    private SharedPreferenceManager(Context context) {
        this.fileName = context.getPackageName() + "_preferences";
        this.packageName = context.getPackageName();
        this.appContext = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences(this.fileName, Context.MODE_PRIVATE);
    }

    /**
     * Same as the default constructor but with a caller-chosen file. In strict mode the plain
     * accessors of such a file take the local path.
     */
    private SharedPreferenceManager(Context context, String fileName) {
        this.fileName = fileName;
        this.packageName = context.getPackageName();
        this.appContext = context.getApplicationContext();
        this.sharedPreferences = context.getSharedPreferences(this.fileName, Context.MODE_PRIVATE);
    }


    /**
     * Returns a new instance on every call, yet its cached values are shared through the static
     * maps keyed by fileName.
     */
    public static SharedPreferenceManager create(Context context, String fileName) {
        return new SharedPreferenceManager(context, fileName);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass. The second null check inside the lock stops two racing threads from each building
     * an instance.
     */
    public static SharedPreferenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SharedPreferenceManager.class) {
                if (instance == null) {
                    instance = new SharedPreferenceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Must be called while holding memoryCache. It creates the per-file map on the first write,
     * then stores the boxed value, replacing any removed-value sentinel for that key.
     */
    private void putToMemory(final String key, Object value) {
        if (memoryCache.get(fileName) == null) {
            Map<String, Object> map = new HashMap<>();
            map.put(key, value);
            memoryCache.put(fileName, map);
        } else {
            memoryCache.get(fileName).put(key, value);
        }
    }

    /**
     * Memory is updated first and the disk commit happens afterwards, so a getIntLocal right after
     * this returns the new value even before the commit has run. A start event is logged under the
     * lock and an end event after the commit.
     */
    void putIntLocal(final String key, final int value) {
        synchronized (memoryCache) {
            AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            Logger2.debug(TAG, "putInt start into memory");
            putToMemory(key, value);
            Logger2.debug(TAG, "putInt into memory");
        }

        // The edit runs later on the dispatcher's handler, not on the caller's thread. key and
        // value are final so that the anonymous Runnable can capture them.
        AnalyticsDispatcher.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "putInt into SP");
                sharedPreferences.edit().putInt(key, value).commit();
                AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    /**
     * Same memory-then-posted-commit sequence as putIntLocal, for a boolean.
     */
    private void putBooleanLocal(final String key, final boolean value) {
        synchronized (memoryCache) {
            AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            putToMemory(key, value);
            Logger2.debug(TAG, "putBoolean into memory");
        }

        AnalyticsDispatcher.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "putBoolean into SP");
                sharedPreferences.edit().putBoolean(key, value).commit();
                AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    /**
     * Same memory-then-posted-commit sequence as putIntLocal, for a float.
     */
    private void putFloatLocal(final String key, final float value) {
        synchronized (memoryCache) {
            AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            putToMemory(key, value);
            Logger2.debug(TAG, "putFloat into memory");
        }

        AnalyticsDispatcher.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "putFloat into SP");
                sharedPreferences.edit().putFloat(key, value).commit();
                AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    /**
     * Same memory-then-posted-commit sequence as putIntLocal, for a long.
     */
    private void putLongLocal(final String key, final long value) {
        synchronized (memoryCache) {
            AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            putToMemory(key, value);
            Logger2.debug(TAG, "putLong into memory");
        }

        AnalyticsDispatcher.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "putLong into SP");
                sharedPreferences.edit().putLong(key, value).commit();
                AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }

    /**
     * Same sequence for a string. A null value is cached as null, and getStringLocal then returns
     * null instead of the default.
     */
    private void putStringLocal(final String key, final String value) {
        synchronized (memoryCache) {
            AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            putToMemory(key, value);
            Logger2.debug(TAG, "putString into memory");
        }

        AnalyticsDispatcher.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger2.debug(TAG, "putString into SP");
                sharedPreferences.edit().putString(key, value).commit();
                AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }


    /**
     * A read takes one of three paths. A miss on a cleared file returns the default with no disk
     * read. Any other miss leaves the lock and reads SharedPreferences. A hit returns the default
     * if the entry is the sentinel, and the cached value otherwise. Example: after putInt("a",5)
     * and clear, getInt("a",7) hits the sentinel and gives 7, getInt("b",7) misses on a cleared
     * file and gives 7, and a later putInt("a",3) makes the first read give 3.
     */
    private int getIntLocal(String key, int defaultValue) {
        synchronized (memoryCache) {
            Logger2.debug(TAG, "getInt start from memory");
            if (memoryCache.get(fileName) == null || !memoryCache.get(fileName).containsKey(key)) {
                // The identity comparison works because put(fileName, true) autoboxes to the
                // cached Boolean.TRUE. A file with no entry gives null, which does not match.
                if (clearedFiles.get(fileName) == Boolean.TRUE) {
                    Logger2.debug(TAG, "memory getInt clear");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getInt from SP");
            } else {
                // Identity check against the map itself, which is the sentinel that clearLocal
                // stores.
                if (memoryCache.get(fileName).get(key) == memoryCache) {
                    Logger2.debug(TAG, "getInt value is removed");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getInt from memory");
                // Unboxes the stored Integer; a value cached under this key by a put of another
                // type throws ClassCastException here.
                return (int) memoryCache.get(fileName).get(key);
            }
        }
        // Reached only on a miss for a file that has not been cleared. The disk read happens
        // outside the lock.
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Same lookup order as getIntLocal, for booleans; the cached value must be a Boolean for the
     * cast to succeed.
     */
    private boolean getBooleanLocal(String key, boolean defaultValue) {
        synchronized (memoryCache) {
            if (memoryCache.get(fileName) == null || !memoryCache.get(fileName).containsKey(key)) {
                if (clearedFiles.get(fileName) == Boolean.TRUE) {
                    Logger2.debug(TAG, "memory getBoolean clear");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getBoolean from SP");
            } else {
                if (memoryCache.get(fileName).get(key) == memoryCache) {
                    Logger2.debug(TAG, "getBoolean value is removed");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getBoolean from memory");
                return (boolean) memoryCache.get(fileName).get(key);
            }
        }
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Same lookup order as getIntLocal, for floats; a cached Integer or Long under this key fails
     * the cast instead of widening.
     */
    private float getFloatLocal(String key, float defaultValue) {
        synchronized (memoryCache) {
            if (memoryCache.get(fileName) == null || !memoryCache.get(fileName).containsKey(key)) {
                if (clearedFiles.get(fileName) == Boolean.TRUE) {
                    Logger2.debug(TAG, "memory getFloat clear");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getFloat from SP");
            } else {
                if (memoryCache.get(fileName).get(key) == memoryCache) {
                    Logger2.debug(TAG, "getFloat value is removed");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getFloat from memory");
                return (float) memoryCache.get(fileName).get(key);
            }
        }
        return sharedPreferences.getFloat(key, defaultValue);
    }

    /**
     * Same lookup order as getIntLocal, for longs; a cached Integer under this key fails the cast.
     */
    private long getLongLocal(String key, long defaultValue) {
        synchronized (memoryCache) {
            if (memoryCache.get(fileName) == null || !memoryCache.get(fileName).containsKey(key)) {
                if (clearedFiles.get(fileName) == Boolean.TRUE) {
                    Logger2.debug(TAG, "memory getLong clear");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getLong from SP");
            } else {
                if (memoryCache.get(fileName).get(key) == memoryCache) {
                    Logger2.debug(TAG, "getLong value is removed");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getLong from memory");
                return (long) memoryCache.get(fileName).get(key);
            }
        }
        return sharedPreferences.getLong(key, defaultValue);
    }

    /**
     * Same lookup order as getIntLocal, for strings; the String cast accepts a cached null and
     * returns it unchanged.
     */
    private String getStringLocal(String key, String defaultValue) {
        synchronized (memoryCache) {
            if (memoryCache.get(fileName) == null || !memoryCache.get(fileName).containsKey(key)) {
                if (clearedFiles.get(fileName) == Boolean.TRUE) {
                    Logger2.debug(TAG, "memory getString clear");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getString from SP");
            } else {
                if (memoryCache.get(fileName).get(key) == memoryCache) {
                    Logger2.debug(TAG, "getString value is removed");
                    return defaultValue;
                }
                Logger2.debug(TAG, "getString from memory");
                return (String) memoryCache.get(fileName).get(key);
            }
        }
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Mirrors the getters. A cached real value gives true, the sentinel gives false, a miss on a
     * cleared file gives false, and any other miss asks SharedPreferences outside the lock.
     */
    private boolean containsLocal(String key) {
        synchronized (memoryCache) {
            if (memoryCache.get(fileName) != null && memoryCache.get(fileName).containsKey(key)) {
                if (memoryCache.get(fileName).get(key) == memoryCache) {
                    Logger2.debug(TAG, "memory not contains");
                    return false;
                } else {
                    Logger2.debug(TAG, "memory contains");
                    return true;
                }
            } else if (clearedFiles.get(fileName) == Boolean.TRUE) {
                Logger2.debug(TAG, "memory contains clear");
                return false;
            }
        }
        return sharedPreferences.contains(key);
    }

    /**
     * Every cached value of this file is overwritten with the sentinel rather than removed, and
     * the file is flagged. Both hits and misses therefore report the key as absent before the
     * posted disk clear commits.
     */
    private void clearLocal() {
        synchronized (memoryCache) {
            AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_START", "1");
            Logger2.debug(TAG, "memory clear");
            if (memoryCache.get(fileName) != null) {
                // the cache map itself is stored as the marker for a removed value
                for (Map.Entry<String, Object> entry : memoryCache.get(fileName).entrySet()) {
                    entry.setValue(memoryCache);
                }
            }
            // Nothing in this class sets the flag back. Later puts still land in memory and are
            // read from there, while keys that are never put again keep returning defaults.
            clearedFiles.put(fileName, true);
            Logger2.debug(TAG, "SP clear");
        }

        // The disk file is cleared later on the dispatcher's handler, and the end event is logged
        // after the commit.
        AnalyticsDispatcher.getHandler().post(new Runnable() {
            @Override
            public void run() {
                sharedPreferences.edit().clear().commit();
                AnalyticsDispatcher.logEventWithPairs("ACB_SP_EVENT_OPERATE", "ACB_SP_EVENT_KEY_END", "1");
            }
        });
    }


    /**
     * In strict mode the default file is cleared through the provider, and any other file calls
     * assertConsistent with false before clearing locally. Outside strict mode it always clears
     * locally.
     */
    @Override
    public void clear() {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                clearWithProvider();
            } else {
                assertConsistent(fileName, false, "should use clearInterProcess() instead");
                clearLocal();
            }
        } else {
            clearLocal();
        }
    }

    /**
     * Same routing as clear(): the provider for the default file in strict mode, and the local
     * cache check otherwise.
     */
    @Override
    public boolean contains(String key) {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                return containsAcrossProcess(key);
            } else {
                assertConsistent(fileName, false, "should use containsInterProcess() instead");
                return containsLocal(key);
            }
        } else {
            return containsLocal(key);
        }
    }

    /**
     * Same routing as clear(): a provider read for the default file in strict mode, and otherwise
     * getLongLocal with the same default.
     */
    @Override
    public long getLong(String key, long defaultValue) {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                return getLongAcrossProcess(key, defaultValue);
            } else {
                assertConsistent(fileName, false, "should use getLongInterProcess() instead");
                return getLongLocal(key, defaultValue);
            }
        } else {
            return getLongLocal(key, defaultValue);
        }
    }

    /**
     * Same routing as clear(), for a boolean read.
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                return getBooleanAcrossProcess(key, defaultValue);
            } else {
                assertConsistent(fileName, false, "should use getBooleanInterProcess() instead");
                return getBooleanLocal(key, defaultValue);
            }
        } else {
            return getBooleanLocal(key, defaultValue);
        }
    }

    /**
     * Same routing as clear(), for a string read; defaultValue may be null on either path.
     */
    @Override
    public String getString(String key, String defaultValue) {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                return getStringAcrossProcess(key, defaultValue);
            } else {
                assertConsistent(fileName, false, "should use getStringInterProcess() instead");
                return getStringLocal(key, defaultValue);
            }
        } else {
            return getStringLocal(key, defaultValue);
        }
    }

    /**
     * Same routing as clear(): a provider write for the default file in strict mode, and otherwise
     * the local memory-then-commit write.
     */
    @Override
    public void putLong(String key, long value) {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                putLongAcrossProcess(key, value);
            } else {
                assertConsistent(fileName, false, "should use putLongInterProcess() instead");
                putLongLocal(key, value);
            }
        } else {
            putLongLocal(key, value);
        }
    }

    /**
     * Same routing as putLong, for a boolean.
     */
    @Override
    public void putBoolean(String key, boolean value) {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                putBooleanAcrossProcess(key, value);
            } else {
                assertConsistent(fileName, false, "should use putBooleanInterProcess() instead");
                putBooleanLocal(key, value);
            }
        } else {
            putBooleanLocal(key, value);
        }
    }

    /**
     * Same routing as putLong, for a string.
     */
    @Override
    public void putString(String key, String value) {
        if (PreferenceStore.strictMode) {
            if (fileName.equals(packageName + "_preferences")) {
                putStringAcrossProcess(key, value);
            } else {
                assertConsistent(fileName, false, "should use putStringInterProcess() instead");
                putStringLocal(key, value);
            }
        } else {
            putStringLocal(key, value);
        }
    }

    /**
     * Outside strict mode this is just containsLocal. In strict mode it calls assertConsistent
     * with true for any file name, then sends METHOD_CONTAINS with the file name and key.
     */
    @Override
    public boolean containsAcrossProcess(String key) {
        if (!PreferenceStore.strictMode) {
            return containsLocal(key);
        }
        assertConsistent(fileName, true, "should use contains() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        Bundle result = ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_CONTAINS", null, extra);
        // The answer is read from the boolean stored under the key itself, not under EXTRA_VALUE.
        // A null reply and a missing entry both give false.
        return result != null && result.getBoolean(key);
    }

    /**
     * The strict-mode branch does not check the file name: unlike getLong, this always asks the
     * provider with METHOD_GET_INT, sending the default as well.
     */
    @Override
    public int getInt(String key, int defaultValue) {
        if (!PreferenceStore.strictMode) {
            return getIntLocal(key, defaultValue);
        }
        assertConsistent(fileName, true, "should use getInt() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putInt("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle result = ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_GET_INT", null, extra);
        // A null reply falls back to the default. Otherwise EXTRA_VALUE from the reply is used,
        // and again the default if that entry is absent.
        if (result == null) {
            return defaultValue;
        }
        return result.getInt("EXTRA_VALUE", defaultValue);
    }

    /**
     * Outside strict mode this is getBooleanLocal. In strict mode it queries the provider for any
     * file, with the same null-reply and missing-value fallbacks as getInt.
     */
    @Override
    public boolean getBooleanAcrossProcess(String key, boolean defaultValue) {
        if (!PreferenceStore.strictMode) {
            return getBooleanLocal(key, defaultValue);
        }
        assertConsistent(fileName, true, "should use getBoolean() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putBoolean("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle result = ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_GET_BOOLEAN", null, extra);
        if (result == null) {
            return defaultValue;
        }
        return result.getBoolean("EXTRA_VALUE", defaultValue);
    }

    /**
     * Follows the same pattern as getInt for floats: the provider in strict mode for any file
     * name, and getFloatLocal otherwise.
     */
    @Override
    public float getFloat(String key, float defaultValue) {
        if (!PreferenceStore.strictMode) {
            return getFloatLocal(key, defaultValue);
        }
        assertConsistent(fileName, true, "should use getFloat() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putFloat("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle result = ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_GET_FLOAT", null, extra);
        if (result == null) {
            return defaultValue;
        }
        return result.getFloat("EXTRA_VALUE", defaultValue);
    }

    /**
     * The provider is used in strict mode for any file, with METHOD_GET_LONG; otherwise
     * getLongLocal.
     */
    @Override
    public long getLongAcrossProcess(String key, long defaultValue) {
        if (!PreferenceStore.strictMode) {
            return getLongLocal(key, defaultValue);
        }
        assertConsistent(fileName, true, "should use getLong() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putLong("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle result = ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_GET_LONG", null, extra);
        if (result == null) {
            return defaultValue;
        }
        return result.getLong("EXTRA_VALUE", defaultValue);
    }

    /**
     * The provider is used in strict mode for any file, with METHOD_GET_STRING; a null default is
     * sent as is and returned when the reply is null.
     */
    @Override
    public String getStringAcrossProcess(String key, String defaultValue) {
        if (!PreferenceStore.strictMode) {
            return getStringLocal(key, defaultValue);
        }
        assertConsistent(fileName, true, "should use getString() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putString("EXTRA_DEFAULT_VALUE", defaultValue);
        Bundle result = ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_GET_STRING", null, extra);
        if (result == null) {
            return defaultValue;
        }
        return result.getString("EXTRA_VALUE", defaultValue);
    }


    /**
     * In strict mode the write goes to the provider for any file name and the reply is ignored, so
     * this process's memoryCache is not updated. Outside strict mode it is the local
     * memory-then-commit write.
     */
    @Override
    public void putInt(String key, int value) {
        if (!PreferenceStore.strictMode) {
            putIntLocal(key, value);
            return;
        }
        assertConsistent(fileName, true, "should use putInt() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putInt("EXTRA_VALUE", value);
        ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_PUT_INT", null, extra);
    }

    /**
     * Same as putInt, for a boolean, with METHOD_PUT_BOOLEAN.
     */
    @Override
    public void putBooleanAcrossProcess(String key, boolean value) {
        if (!PreferenceStore.strictMode) {
            putBooleanLocal(key, value);
            return;
        }
        assertConsistent(fileName, true, "should use putBoolean() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putBoolean("EXTRA_VALUE", value);
        ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_PUT_BOOLEAN", null, extra);
    }

    /**
     * Same as putInt, for a float, with METHOD_PUT_FLOAT.
     */
    @Override
    public void putFloat(String key, float value) {
        if (!PreferenceStore.strictMode) {
            putFloatLocal(key, value);
            return;
        }
        assertConsistent(fileName, true, "should use putFloat() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putFloat("EXTRA_VALUE", value);
        ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_PUT_FLOAT", null, extra);
    }

    /**
     * Same as putInt, for a long, with METHOD_PUT_LONG.
     */
    @Override
    public void putLongAcrossProcess(String key, long value) {
        if (!PreferenceStore.strictMode) {
            putLongLocal(key, value);
            return;
        }
        assertConsistent(fileName, true, "should use putLong() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putLong("EXTRA_VALUE", value);
        ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_PUT_LONG", null, extra);
    }

    /**
     * Same as putInt, for a string, with METHOD_PUT_STRING.
     */
    @Override
    public void putStringAcrossProcess(String key, String value) {
        if (!PreferenceStore.strictMode) {
            putStringLocal(key, value);
            return;
        }
        assertConsistent(fileName, true, "should use putString() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        extra.putString("EXTRA_KEY", key);
        extra.putString("EXTRA_VALUE", value);
        ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_PUT_STRING", null, extra);
    }

    /**
     * In strict mode it sends METHOD_CLEAR with only the file name, so the local cache and the
     * cleared flag stay as they were. Outside strict mode it is clearLocal.
     */
    public void clearWithProvider() {
        if (!PreferenceStore.strictMode) {
            clearLocal();
            return;
        }
        assertConsistent(fileName, true, "should use clear() instead");
        Bundle extra = new Bundle();
        extra.putString("EXTRA_FILE_NAME", fileName);
        ContentProviderCaller.call(appContext, PreferenceStore.getProviderUri(appContext), "METHOD_CLEAR", null, extra);
    }

}
