package com.dalralio.framework.unity;

import app.util.Logger2;

import org.json.JSONObject;

/**
 * The JSON object a Unity call passes. A missing key reads as "", false or 0; unreadable JSON
 * gives no keys.
 */
public class UnityParams {
    private final JSONObject json;

    public UnityParams(String json) {
        this(toJsonObject(json));
    }

    private UnityParams(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public static UnityParams parse(String param) {
        return parse(param, "couldn't parse unity params: " + param);
    }

    /**
     * Logs errorMessage when param is not a JSON object.
     */
    public static UnityParams parse(String param, String errorMessage) {
        JSONObject json = toJsonObject(param);
        if (json == null) {
            Logger2.error(KS.TAG, errorMessage);
        }
        return new UnityParams(json);
    }

    private static JSONObject toJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public String getString(String key) {
        return json.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key, false);
    }

    public long getLong(String key) {
        return json.optLong(key, 0L);
    }

    public int getInt(String key) {
        return json.optInt(key, 0);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
