/*
 * Implements preference access over one SharedPreferences file. Each call either uses that file
 * directly or packs the file name, the key and the value or default into a Bundle and calls a
 * named method on the preference content provider. The route depends on the shared strictMode flag
 * and on whether this store's file is the app's default preferences file. With strictMode off,
 * every call is local. With it on, boolean, long, string, contains and clear go through the
 * provider for the default file and stay local for other files, while int and float use the
 * provider for every file. One lazily created instance serves the default file, and create builds
 * a new store on each call.
 */
package com.pelvinia.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.util.ContentProviderCaller;
import com.pelvinia.app.framework.BFApplication;

/**
 * SharedPreferences-backed store. In strict mode the app's default preferences file is accessed
 * through the content provider, other files locally.
 */
public class SharedPreferenceStore extends PreferenceBase {
	/**
	 * Shared by getInstance and getDefault: whichever factory runs first constructs it, and later
	 * calls ignore their context.
	 */
	private static SharedPreferenceStore instance;
	/**
	 * fileName is compared with packageName + "_preferences" to recognise the default file; for
	 * package p.q that name is p.q_preferences.
	 */
	private String fileName, packageName;
	private SharedPreferences prefs;
	private Context context;

	private SharedPreferenceStore(Context context) {
		super();
		// Same naming Android uses for an app's default shared preferences file.
		this.fileName = context.getPackageName() + "_preferences";
		this.packageName = context.getPackageName();
		// Only the application context is stored, because the singleton outlives callers; prefs
		// itself is opened through the passed context.
		this.context = context.getApplicationContext();
		this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	private SharedPreferenceStore(Context context, String fileId) {
		super();
		// fileId is used unchanged as the file name, so passing the default name makes this store
		// route exactly like the default one in strict mode.
		this.fileName = fileId;
		this.packageName = context.getPackageName();
		this.context = context.getApplicationContext();
		this.prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static SharedPreferenceStore create(Context context, String fileName) {
		// No caching here: each call returns a new store, unlike getDefault.
		return new SharedPreferenceStore(context, fileName);
	}

	@Override
	public void clear() {
		// In strict mode the default file is cleared through the provider and any other file
		// locally; the assertConsistent flag is false on the local branch and true on the provider
		// branch.
		if (PreferenceStore.strictMode) {
			if (fileName.equals(packageName + "_preferences")) {
				clearAcrossProcess();
			} else {
				assertConsistent(fileName, false, "should use clearInterProcess() instead");
				localClear();
			}
		} else {
			localClear();
		}

	}

	/**
	 * Public but not declared in PreferenceStore, so callers need a SharedPreferenceStore
	 * reference to reach it.
	 */
	public void clearAcrossProcess() {
		if (!PreferenceStore.strictMode) {
			localClear();
			return;
		}
		assertConsistent(fileName, true, "should use clear() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);

		// The provider's return value is not read, so the caller learns nothing about the outcome.
		ContentProviderCaller.call(context, PreferenceStore.getProviderUri(context),
				"METHOD_CLEAR_STABLE", null, bundle);
	}

	@Override
	public boolean contains(String key) {
		if (PreferenceStore.strictMode) {
			if (fileName.equals(packageName + "_preferences")) {
				// The default file is delegated to the provider path, where assertConsistent is
				// called with true.
				return containsAcrossProcess(key);
			}
			assertConsistent(fileName, false, "should use containsInterProcess() instead");
			return localContains(key);
		}
		return localContains(key);
	}

	@Override
	public boolean containsAcrossProcess(String key) {
		if (!PreferenceStore.strictMode) return localContains(key);
		assertConsistent(fileName, true, "should use contains() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);

		final Bundle result = ContentProviderCaller.call(context,
				PreferenceStore.getProviderUri(context),
				"METHOD_CONTAINS_STABLE", null, bundle);

		// The provider's answer is read under the key itself rather than EXTRA_VALUE; a null
		// result, or a Bundle without that key, counts as false.
		return result != null && result.getBoolean(key);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		if (PreferenceStore.strictMode) {
			if (fileName.equals(packageName + "_preferences")) {
				return getBooleanAcrossProcess(key, defaultValue);
			}
			assertConsistent(fileName, false, "should use getBooleanInterProcess() instead");
			return localGetBoolean(key, defaultValue);
		}
		return localGetBoolean(key, defaultValue);
	}

	@Override
	public boolean getBooleanAcrossProcess(String key, boolean defaultValue) {
		if (!PreferenceStore.strictMode) return localGetBoolean(key, defaultValue);

		assertConsistent(fileName, true, "should use getBoolean() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putBoolean("EXTRA_DEFAULT_VALUE", defaultValue);

		final Bundle result = ContentProviderCaller.call(context,
				PreferenceStore.getProviderUri(context),
				"METHOD_GET_BOOLEAN_STABLE", null, bundle);

		// Bundle.getBoolean returns the given default when EXTRA_VALUE is absent, so
		// getBooleanAcrossProcess("k", true) returns true whether the provider returns null or an
		// empty Bundle.
		return result == null ? defaultValue : result.getBoolean("EXTRA_VALUE",
				defaultValue);
	}

	/**
	 * Returns the shared instance for the app's default preferences file.
	 */
	public synchronized static PreferenceStore getInstance() {
		// Both factories are static synchronized and so share the class lock, which keeps two
		// callers from each creating an instance.
		if (instance == null) {
			instance = new SharedPreferenceStore(BFApplication.getContext());
		}
		return instance;
	}

	public synchronized static PreferenceStore getDefault(Context context) {
		if (instance == null) {
			instance = new SharedPreferenceStore(context);
		}
		return instance;
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		if (!PreferenceStore.strictMode) return localGetFloat(key, defaultValue);
		assertConsistent(fileName, true, "should use getFloat() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putFloat("EXTRA_DEFAULT_VALUE", defaultValue);

		final Bundle result = ContentProviderCaller.call(context, getProviderUri(context),
				"METHOD_GET_FLOAT_STABLE", null, bundle);

		// A null result and a missing EXTRA_VALUE both fall back to defaultValue, as in the other
		// provider reads.
		return result == null ? defaultValue : result.getFloat("EXTRA_VALUE",
				defaultValue);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		// Like getFloat, in strict mode this always uses the provider and checks
		// assertConsistent(true) for every file.
		if (!PreferenceStore.strictMode) return localGetInt(key, defaultValue);
		assertConsistent(fileName, true, "should use getInt() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putInt("EXTRA_DEFAULT_VALUE", defaultValue);

		final Bundle result = ContentProviderCaller.call(context,
				PreferenceStore.getProviderUri(context),
				"METHOD_GET_INT_STABLE", null, bundle);

		// A stored value of another type is not under an int key in the Bundle, so getInt yields
		// defaultValue in that case too.
		return result == null ? defaultValue : result.getInt("EXTRA_VALUE",
				defaultValue);
	}

	@Override
	public long getLong(String key, long defaultValue) {
		if (PreferenceStore.strictMode) {
			// The default file takes the provider route and other files are read locally,
			// mirroring getBoolean and getString.
			if (fileName.equals(packageName + "_preferences")) {
				return getLongAcrossProcess(key, defaultValue);
			}
			assertConsistent(fileName, false, "should use getLongInterProcess() instead");
			return localGetLong(key, defaultValue);
		}
		return localGetLong(key, defaultValue);
	}

	@Override
	public long getLongAcrossProcess(String key, long defaultValue) {
		if (!PreferenceStore.strictMode) return localGetLong(key, defaultValue);

		assertConsistent(fileName, true, "should use getLong() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putLong("EXTRA_DEFAULT_VALUE", defaultValue);

		final Bundle result = ContentProviderCaller.call(context, getProviderUri(context),
				"METHOD_GET_LONG_STABLE", null, bundle);

		// Same fallback as the other provider reads: no result or no EXTRA_VALUE gives
		// defaultValue.
		return result == null ? defaultValue : result.getLong("EXTRA_VALUE",
				defaultValue);
	}

	@Override
	public String getString(String key, String defaultValue) {
		if (PreferenceStore.strictMode) {
			if (fileName.equals(packageName + "_preferences")) {
				return getStringAcrossProcess(key, defaultValue);
			}
			assertConsistent(fileName, false, "should use getStringInterProcess() instead");
			return localGetString(key, defaultValue);
		}
		return localGetString(key, defaultValue);
	}

	@Override
	public String getStringAcrossProcess(String key, String defaultValue) {
		if (!PreferenceStore.strictMode) return localGetString(key, defaultValue);

		assertConsistent(fileName, true, "should use getString() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putString("EXTRA_DEFAULT_VALUE", defaultValue);

		final Bundle result = ContentProviderCaller.call(context, getProviderUri(context),
				"METHOD_GET_STRING_STABLE", null, bundle);

		// Bundle.getString also returns defaultValue when EXTRA_VALUE is present but null.
		return result == null ? defaultValue : result.getString("EXTRA_VALUE",
				defaultValue);
	}

	private boolean localContains(String key) {
		return this.prefs.contains(key);
	}

	private void localClear() {
		// apply() updates the in-memory map at once and writes to disk in the background, so this
		// process sees the clear immediately.
		prefs.edit().clear().apply();
	}

	private boolean localGetBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	private float localGetFloat(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	private int localGetInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	private long localGetLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}

	private String localGetString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	private void localPutBoolean(String key, boolean value) {
		// Each local put opens its own editor and applies it, so several puts in a row are
		// separate commits rather than one batch.
		prefs.edit().putBoolean(key, value).apply();
	}

	private void localPutFloat(String key, float value) {
		prefs.edit().putFloat(key, value).apply();
	}

	private void localPutInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private void localPutLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	private void localPutString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	@Override
	public void putBoolean(String key, boolean value) {
		if (PreferenceStore.strictMode) {
			// Writes to the default file go through the provider in strict mode, so other
			// processes using the provider see the same value.
			if (this.fileName.equals(packageName + "_preferences")) {
				putBooleanAcrossProcess(key, value);
			} else {
				assertConsistent(fileName, false, "should use putBooleanInterProcess() instead");
				localPutBoolean(key, value);
			}
		} else {
			localPutBoolean(key, value);
		}
	}

	@Override
	public void putBooleanAcrossProcess(String key, boolean value) {
		if (!PreferenceStore.strictMode) {
			localPutBoolean(key, value);
			return;
		}

		assertConsistent(fileName, true, "should use putBoolean() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putBoolean("EXTRA_VALUE", value);

		// Nothing is returned from a provider write, and the result of call is discarded.
		ContentProviderCaller.call(context, PreferenceStore.getProviderUri(context),
				"METHOD_PUT_BOOLEAN_STABLE", null, bundle);
	}

	@Override
	public void putFloat(String key, float value) {
		// Like putInt, in strict mode this always writes through the provider, even for files
		// other than the default one.
		if (!PreferenceStore.strictMode) {
			localPutFloat(key, value);
			return;
		}

		assertConsistent(fileName, true, "should use putFloat() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putFloat("EXTRA_VALUE", value);

		ContentProviderCaller.call(context, PreferenceStore.getProviderUri(context),
				"METHOD_PUT_FLOAT_STABLE", null, bundle);
	}

	@Override
	public void putInt(String key, int value) {
		if (!PreferenceStore.strictMode) {
			localPutInt(key, value);
			return;
		}

		assertConsistent(fileName, true, "should use putInt() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putInt("EXTRA_VALUE", value);

		// Unlike putLong, in strict mode this has no default-file check, so ints in every file are
		// written through the provider.
		ContentProviderCaller.call(context, PreferenceStore.getProviderUri(context),
				"METHOD_PUT_INT_STABLE", null, bundle);
	}

	@Override
	public void putLong(String key, long value) {
		if (PreferenceStore.strictMode) {
			// Same routing as putBoolean: only the default file is written through the provider.
			if (fileName.equals(packageName + "_preferences")) {
				putLongAcrossProcess(key, value);
			} else {
				assertConsistent(fileName, false, "should use putLongInterProcess() instead");
				localPutLong(key, value);
			}
		} else {
			localPutLong(key, value);
		}

	}

	@Override
	public void putLongAcrossProcess(String key, long value) {
		if (!PreferenceStore.strictMode) {
			localPutLong(key, value);
			return;
		}

		assertConsistent(fileName, true, "should use putLong() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		bundle.putLong("EXTRA_VALUE", value);

		ContentProviderCaller.call(context, PreferenceStore.getProviderUri(context),
				"METHOD_PUT_LONG_STABLE", null, bundle);
	}

	@Override
	public void putString(String key, String value) {
		if (PreferenceStore.strictMode) {
			if (fileName.equals(packageName + "_preferences")) {
				putStringAcrossProcess(key, value);
			} else {
				assertConsistent(fileName, false, "should use putStringInterProcess() instead");
				localPutString(key, value);
			}
		} else {
			localPutString(key, value);
		}

	}

	@Override
	public void putStringAcrossProcess(String key, String value) {
		if (!PreferenceStore.strictMode) {
			localPutString(key, value);
			return;
		}

		assertConsistent(fileName, true, "should use putString() instead");
		final Bundle bundle = new Bundle();
		bundle.putString("EXTRA_FILE_NAME", fileName);
		bundle.putString("EXTRA_KEY", key);
		// Bundle.putString accepts null, so a null value is sent to the provider as a null
		// EXTRA_VALUE.
		bundle.putString("EXTRA_VALUE", value);

		ContentProviderCaller.call(context, PreferenceStore.getProviderUri(context),
				"METHOD_PUT_STRING_STABLE", null, bundle);
	}

}
