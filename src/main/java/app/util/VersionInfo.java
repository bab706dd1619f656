/*
 * Converts a version record to and from a JSON object with three fixed keys, so one run's string
 * can be parsed and compared on a later run.
 */
package app.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App and OS version of one run, stored as JSON to compare against the next run.
 */
public class VersionInfo {
    private static String versionCodeKey = "versionCode";
    private static String versionNameKey = "versionName";
    private static String osVersionKey = "osVersion";

    public int versionCode;
    public String versionName;
    public String osVersion;

    /**
     * Returns null for a null, empty or unreadable string.
     */
    public static VersionInfo parse(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.versionCode = jsonObject.getInt(versionCodeKey);
            // versionName may be absent and then reads as null; versionCode and osVersion are
            // required, and a missing one makes parse return null.
            versionInfo.versionName = jsonObject.optString(versionNameKey, null);
            versionInfo.osVersion = jsonObject.getString(osVersionKey);
            return versionInfo;
        } catch (JSONException jsonException) {
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(versionCodeKey, versionCode);
            // org.json drops a key whose value is null, so a null versionName is left out and
            // parse reads it back as null.
            jsonObject.put(versionNameKey, versionName);
            jsonObject.put(osVersionKey, osVersion);
            return jsonObject.toString();
        } catch (JSONException jsonException) {
            return "";
        }
    }
}
