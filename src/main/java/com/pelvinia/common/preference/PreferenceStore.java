/*
 * Defines typed key-value preference access and hands out concrete stores through static
 * factories. Each type has a local accessor; boolean, long, string and contains also have an
 * AcrossProcess accessor. getDefault and open choose the implementation from useLocalImpl.
 * getProviderUri caches the provider's base URI, and registerObserver extends it with a file and
 * key segment so that one observer watches one preference. strictMode is package-visible so that
 * implementations can read it when choosing between local and provider access.
 */
package com.pelvinia.common.preference;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * Base of the preference stores. Every value type has a local accessor and an
 * {@code AcrossProcess} accessor that goes through {@linkplain PreferenceProvider}.
 *
 * @see SharedPreferenceManager
 */
public abstract class PreferenceStore {
	/**
	 * Read directly by SharedPreferenceStore on every call: when false, all access goes to local
	 * SharedPreferences and the provider is never called.
	 */
	static boolean strictMode = true;

	/**
	 * When true, {@linkplain SharedPreferenceStore} is handed out, otherwise
	 * {@linkplain SharedPreferenceManager}.
	 */
	private static boolean useLocalImpl = true;

	/**
	 * Set on the first getProviderUri call and reused for the rest of the process.
	 */
	private static Uri providerUri;

	public abstract void clear();

	public abstract boolean contains(String key);

	public abstract boolean containsAcrossProcess(String key);

	public abstract boolean getBoolean(String key, boolean defaultValue);

	public abstract boolean getBooleanAcrossProcess(String key, boolean defaultValue);

	public abstract float getFloat(String key, float defaultValue);

	public abstract int getInt(String key, int defaultValue);

	public abstract long getLong(String key, long defaultValue);

	public abstract long getLongAcrossProcess(String key, long defaultValue);

	public abstract String getString(String key, String defaultValue);

	public abstract String getStringAcrossProcess(String key, String defaultValue);

	/**
	 * Returns the shared instance for the app's default preferences file.
	 */
	public static PreferenceStore getDefault(Context context) {
		if (useLocalImpl) {
			return SharedPreferenceStore.getDefault(context);
		} else {
			return SharedPreferenceManager.getInstance(context);
		}
	}

	/**
	 * Later calls return the cached URI and ignore their context argument.
	 */
	protected static Uri getProviderUri(Context context) {
		if (providerUri == null) {
			providerUri = PreferenceProvider.getPreferenceUri(context);
		}
		return providerUri;
	}

	/**
	 * Returns a store for the given preferences file.
	 */
	public static PreferenceStore open(Context context, String fileName) {
		if (useLocalImpl) {
			return SharedPreferenceStore.create(context, fileName);
		} else {
			return SharedPreferenceManager.create(context, fileName);
		}
	}

	public static void registerObserver(Context context, ContentObserver observer, String fileName,
			String key) {
		// Builds the base URI followed by /fileName/key, so fileName "settings" and key "volume"
		// give <base>/settings/volume. notifyForDescendants is false, so changes reported on
		// deeper paths below this URI are not delivered to the observer.
		context.getContentResolver().registerContentObserver(
				Uri.parse(getProviderUri(context).toString() + "/" + fileName + "/" + key), false,
				observer);
	}

	public abstract void putBoolean(String key, boolean value);

	public abstract void putBooleanAcrossProcess(String key, boolean value);

	public abstract void putFloat(String key, float value);

	public abstract void putInt(String key, int value);

	public abstract void putLong(String key, long value);

	public abstract void putLongAcrossProcess(String key, long value);

	public abstract void putString(String key, String value);

	public abstract void putStringAcrossProcess(String key, String value);

}
