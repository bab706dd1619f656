/*
 * Reads remote configuration values across processes by sending named method calls to
 * RemoteConfigProvider's content URI through ContentProviderCaller. Each accessor packs its key
 * path, and for the opt* methods its default, into a fresh Bundle under shared extra names, then
 * unpacks EXTRA_VALUE_RESULT from the reply. A missing reply falls back instead of failing:
 * strings become "", collections become new empty containers, plain booleans false, and opt*
 * methods return the caller's default. fetchRemote only sends its request and ignores the reply.
 */
package com.pelvinia.common.config;

import android.os.Bundle;

import com.pelvinia.app.framework.BFApplication;

import app.util.ContentProviderCaller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 远程配置
 */
public class RemoteConfig2 {

	/**
	 * These method names are the requests the provider is asked to answer, so they must stay equal
	 * to the names it checks for; renaming one here silently turns that accessor into its fallback
	 * value.
	 */
	private static final String METHOD_FETCH_REMOTE = "METHOD_FETCH_REMOTE";
	private static final String METHOD_EXISTS = "METHOD_EXISTS";
	private static final String METHOD_GET_BOOLEAN = "METHOD_GET_BOOLEAN";
	private static final String METHOD_GET_CONFIG_MAP = "METHOD_GET_CONFIG_MAP";
	private static final String METHOD_GET_LIST = "METHOD_GET_LIST";
	private static final String METHOD_GET_RESTRICT_USER_DESCRIPTION = "METHOD_GET_RESTRICT_USER_DESCRIPTION";
	private static final String METHOD_GET_STRING = "METHOD_GET_STRING";
	private static final String METHOD_OPT_BOOLEAN = "METHOD_OPT_BOOLEAN";
	private static final String METHOD_OPT_FLOAT = "METHOD_OPT_FLOAT";
	private static final String METHOD_OPT_INTEGER = "METHOD_OPT_INTEGER";
	private static final String METHOD_OPT_STRING = "METHOD_OPT_STRING";

	/**
	 * Extra keys shared with the provider; the key path always travels as one String array under
	 * EXTRA_KEY_PATH, built straight from the varargs.
	 */
	private static final String EXTRA_FETCH_REMOTE_FORCE = "EXTRA_FETCH_REMOTE_FORCE";
	private static final String EXTRA_KEY_PATH = "EXTRA_KEY_PATH";
	private static final String EXTRA_DEFAULT_VALUE = "EXTRA_DEFAULT_VALUE";
	private static final String EXTRA_VALUE_RESULT = "EXTRA_VALUE_RESULT";
	private static final String EXTRA_RESTRICT_USER_DESCRIPTION = "EXTRA_RESTRICT_USER_DESCRIPTION";
	private static final String EXTRA_EXIST = "EXTRA_EXIST";

	/**
	 * Fire-and-forget: the force flag rides in the extras and whatever Bundle comes back is
	 * discarded, so callers learn nothing about whether the fetch happened.
	 */
	public static void fetchRemote(boolean force){
		Bundle intentBundle = new Bundle();
		intentBundle.putBoolean(EXTRA_FETCH_REMOTE_FORCE, force);
		ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_FETCH_REMOTE, null, intentBundle);
	}

	/**
	 * Both a missing reply and a reply without the description collapse to "", so callers cannot
	 * tell "no description" from "no answer".
	 */
	public static String getRestrictUserDescription() {
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_GET_RESTRICT_USER_DESCRIPTION, null, null);
		if (result == null) {
			return "";
		}
		String restrictUserDescription = result.getString(EXTRA_RESTRICT_USER_DESCRIPTION);
		
		if (restrictUserDescription == null) {
			return "";
		}
		return restrictUserDescription;
	}

	/**
	 * Each fallback allocates a new HashMap, so callers get a distinct empty map on every failed
	 * call.
	 */
	public static Map<String, ?> getConfigMap(){
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_GET_CONFIG_MAP, null, null);
		if (result == null) {
			return new HashMap<>();
		}
		// The provider's reply is expected to hold a Serializable Map under EXTRA_VALUE_RESULT;
		// the unchecked cast below relies on that.
		Serializable serializable = result.getSerializable(EXTRA_VALUE_RESULT);
		if (serializable == null) {
			return new HashMap<>();
		}
		return (Map<String, ?>) serializable;
	}
	
	/**
	 * Returns "" both when the reply is missing and when the value is null, so an absent key and
	 * an empty string look the same; exists() is the way to tell them apart.
	 */
	public static String getString(String... configKeyPath) {
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_GET_STRING, null, intentBundle);
		if (result == null) {
			return "";
		}
		String value = result.getString(EXTRA_VALUE_RESULT);
		if (value == null) {
			return "";
		}
		return value;
	}

	/**
	 * A missing reply gives false, and Bundle.getBoolean also gives false when the reply lacks
	 * EXTRA_VALUE_RESULT.
	 */
	public static boolean getBoolean(String... configKeyPath) {
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_GET_BOOLEAN, null, intentBundle);
		if (result == null) {
			return false;
		}
		return result.getBoolean(EXTRA_VALUE_RESULT);
	}

	/**
	 * Unlike the getters, the answer is read from EXTRA_EXIST rather than EXTRA_VALUE_RESULT.
	 */
	public static boolean exists(String... configKeyPath) {
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_EXISTS, null, intentBundle);
		return result != null && result.getBoolean(EXTRA_EXIST);
	}

	/**
	 * Same two-step fallback as getConfigMap: no reply or no Serializable value both yield a new
	 * empty ArrayList.
	 */
	public static List<?> getList(String... configKeyPath) {
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_GET_LIST, null, intentBundle);
		if (result == null) {
			return new ArrayList<>();
		}
		Serializable serializable = result.getSerializable(EXTRA_VALUE_RESULT);
		if (serializable == null) {
			return new ArrayList<>();
		}
		return (List<?>) serializable;
	}

	/**
	 * The default is sent to the provider as well; locally it is used only when no reply comes
	 * back, while a reply lacking the value reads as false through Bundle.getBoolean.
	 */
	public static boolean optBoolean(boolean defaultValue, String... configKeyPath) {
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		intentBundle.putBoolean(EXTRA_DEFAULT_VALUE, defaultValue);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_OPT_BOOLEAN, null, intentBundle);
		if (result == null) {
			return defaultValue;
		}
		return result.getBoolean(EXTRA_VALUE_RESULT);
	}

	/**
	 * Local fallback only on a missing reply; a reply without EXTRA_VALUE_RESULT reads as 0f from
	 * Bundle.getFloat rather than as defaultValue.
	 */
	public static float optFloat(float defaultValue, String... configKeyPath) {
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		intentBundle.putFloat(EXTRA_DEFAULT_VALUE, defaultValue);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_OPT_FLOAT, null, intentBundle);
		if (result == null) {
			return defaultValue;
		}
		return result.getFloat(EXTRA_VALUE_RESULT);
	}

	/**
	 * Local fallback only on a missing reply; a reply without EXTRA_VALUE_RESULT reads as 0 from
	 * Bundle.getInt rather than as defaultValue.
	 */
	public static int optInteger(int defaultValue, String... configKeyPath) {
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		intentBundle.putInt(EXTRA_DEFAULT_VALUE, defaultValue);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_OPT_INTEGER, null, intentBundle);
		if (result == null) {
			return defaultValue;
		}
		return result.getInt(EXTRA_VALUE_RESULT);
	}

	/**
	 * Both a missing reply and a null value return defaultValue, so with a null default this
	 * method can return null, unlike getString.
	 */
	public static String optString(String defaultValue, String... configKeyPath){
		Bundle intentBundle = new Bundle();
		intentBundle.putStringArray(EXTRA_KEY_PATH, configKeyPath);
		intentBundle.putString(EXTRA_DEFAULT_VALUE, defaultValue);
		Bundle result = ContentProviderCaller.call(RemoteConfigProvider.getContentUri(BFApplication.getContext()), METHOD_OPT_STRING, null, intentBundle);
		if (result == null) {
			return defaultValue;
		}
		String value = result.getString(EXTRA_VALUE_RESULT);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

}
