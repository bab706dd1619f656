/*
 * Converts between org.json values and plain Java collections in both directions. The two
 * string-map methods flatten one level of a JSONObject into a String map, and one of them also
 * copies each pair into a Bundle. toJsonValue walks nested Maps and Lists recursively, and
 * toJsonObject and toJsonArray call back into it for every child value.
 */
package com.dalralio.framework.json;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {
    public static Map<String, String> toStringMap(JSONObject jobject) {
        Map<String, String> map = new HashMap();
        Iterator iterator = jobject.keys();
        while (iterator.hasNext()) {
            // A key whose value getString rejects is printed and skipped, and the remaining keys
            // are still copied.
            try {
                String key = (String) iterator.next();
                map.put(key, jobject.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public static Map<String, String> toStringMapWithBundle(JSONObject jobject, Bundle bundle) {
        Map<String, String> map = new HashMap();
        Iterator iterator = jobject.keys();
        while (iterator.hasNext()) {
            try {
                String key = (String) iterator.next();
                map.put(key, jobject.getString(key));
                // The same key and string go into both the returned map and the caller's bundle,
                // so the two hold the same pairs.
                bundle.putString(key, jobject.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public static JSONArray toJsonArray(List list) {
        JSONArray jsonArray = new JSONArray();
        for (Object value : list) {
            jsonArray.put(toJsonValue(value));
        }
        return jsonArray;
    }

    /**
     * This is the recursion hub. For example, a Map {"a": [1, {"b": 2}]} becomes a JSONObject
     * whose "a" is a JSONArray holding 1 and a nested JSONObject. Any value that is neither a Map
     * nor a List passes through unchanged.
     */
    public static Object toJsonValue(Object obj) {
        if (obj instanceof Map) {
            return toJsonObject((Map) obj);
        }
        if (obj instanceof List) {
            return toJsonArray((List) obj);
        }
        return obj;
    }

    private static JSONObject toJsonObject(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        // Declared outside the loop so the error message can name the entry that was being
        // converted when the failure happened.
        String key = "";
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                key = entry.getKey();
                // Entries keyed "AppGroup" are left out of the result at every nesting depth.
                if (!key.equals("AppGroup")) {
                    jsonObject.put(key, toJsonValue(entry.getValue()));
                }
            }
            return jsonObject;
        } catch (Exception e) {
            System.out.println(e.toString());
            throw new RuntimeException("Cannot use toJsonMap in plist.  key :" + key);
        }
    }
}
