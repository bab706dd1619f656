/*
 * Keeps a channel string and a numbered record of app launches, each holding a launch counter, the
 * app version code and name, and the OS version. loadLaunchInfo reads the first and last launch
 * records as JSON from a private preferences file and fills in whichever one is missing from the
 * other. It then builds the current launch with a counter one past the last and stores it as the
 * new last. start runs that load once per process, while init only stores the channel and the
 * application. The records are static, and the getters return null before any load.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchTracker {
    private static String channel = "";
    /**
     * Guards start so repeated calls do not raise the launch counter again. loadLaunchInfo itself
     * has no such guard and raises it on every call.
     */
    private static boolean initialized;
    private static Application application;

    public static void init(Application application, String channel) {
        LaunchTracker.setChannel(channel);
        LaunchTracker.application = application;
    }

    public static String getChannel() {
        return channel;
    }

    public static class LaunchInfo {
        private static String launchIdKey = "launchId";
        private static String appVersionCodeKey = "appVersionCode";
        private static String appVersionKey = "appVersion";
        private static String osVersionKey = "osVersion";

        public int launchId;
        public int appVersionCode;
        public String appVersion;
        public String osVersion;

        /**
         * Returns null for empty input, or when launchId, appVersion or osVersion is missing, so a
         * damaged record counts as absent. A missing appVersionCode does not reject the record.
         */
        static LaunchInfo fromJson(String jsonString) {
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                LaunchInfo launchInfo = new LaunchInfo();
                launchInfo.launchId = jsonObject.getInt(launchIdKey);
                // 字段缺失时为 -1
                launchInfo.appVersionCode = jsonObject.optInt(appVersionCodeKey, -1);
                launchInfo.appVersion = jsonObject.getString(appVersionKey);
                launchInfo.osVersion = jsonObject.getString(osVersionKey);

                return launchInfo;
            } catch (JSONException jsonException) {
            }

            return null;
        }

        @Override
        public String toString() {
            // Writes the same four keys that fromJson reads, so the two round-trip. On a
            // JSONException it returns "".
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(launchIdKey, launchId);
                jsonObject.put(appVersionCodeKey, appVersionCode);
                jsonObject.put(appVersionKey, appVersion);
                jsonObject.put(osVersionKey, osVersion);

                return jsonObject.toString();
            } catch (JSONException jsonException) {

            }

            return "";
        }
    }

    private static LaunchInfo currentLaunch;
    private static LaunchInfo firstLaunch;
    private static LaunchInfo lastLaunch;

    public static LaunchInfo getCurrentLaunch() {
        return currentLaunch;
    }

    public static LaunchInfo getFirstLaunch() {
        return firstLaunch;
    }

    public static LaunchInfo getLastLaunch() {
        return lastLaunch;
    }

    public static void setChannel(String channel) {
        LaunchTracker.channel = channel;
    }

    public static void start(Application application) {
        if (initialized) {
            return;
        }
        initialized = true;
        LaunchTracker.application = application;
        if (currentLaunch == null) {
            loadLaunchInfo(application);
        }
    }

    public static void loadLaunchInfo(Application application) {
        LaunchTracker.application = application;
        SharedPreferences sharedPreferences = application.getSharedPreferences(AppPrefix.getPrefix(application) + "_launch_info", Context.MODE_PRIVATE);

        // A marker file records that the one-time copy of launch records from the older
        // "_preferences" file has been done. Without it, every load would overwrite the current
        // records with the old ones.
        File flagFile = new File(application.getFilesDir() + "launchinfoupdateflag");
        if (!flagFile.exists()) {
            SharedPreferences oldPrefs = application.getSharedPreferences(AppPrefix.getPrefix(application) + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences sp = application.getSharedPreferences(AppPrefix.getPrefix(application) + "_launch_info", Context.MODE_PRIVATE);
            // commit writes synchronously, so the copied values are saved before the marker file
            // is created.
            sp.edit().putString("bf.app.application.first_launch_info", oldPrefs.getString("bf.app.application.first_launch_info", null)).commit();
            sp.edit().putString("bf.app.application.last_launch_info", oldPrefs.getString("bf.app.application.last_launch_info", null)).commit();
            try {
                flagFile.createNewFile();
            } catch (Exception e) {
            }
        }

        firstLaunch = LaunchInfo.fromJson(sharedPreferences.getString("bf.app.application.first_launch_info", null));
        lastLaunch = LaunchInfo.fromJson(sharedPreferences.getString("bf.app.application.last_launch_info", null));
        
        // If only one record survived, it stands in for the other and is saved, so both exist
        // before the counter is derived. If both are present or both absent, neither branch runs.
        if (firstLaunch == null && lastLaunch != null) {
            // 将lastLaunch缺失的信息补回来
            firstLaunch = lastLaunch;
            sharedPreferences.edit().putString("bf.app.application.first_launch_info", firstLaunch.toString()).apply();
        } else if (firstLaunch != null && lastLaunch == null) {
            lastLaunch = firstLaunch;
            sharedPreferences.edit().putString("bf.app.application.last_launch_info", lastLaunch.toString()).apply();
        } 
        
        currentLaunch = new LaunchInfo();
        currentLaunch.appVersionCode = DeviceInfo.getAppVersionCode(application);
        currentLaunch.appVersion = DeviceInfo.getAppVersionName(application);
        currentLaunch.osVersion = DeviceInfo.getOsVersion();
        // First launch ever: the counter is 1, and this launch becomes both the first and the last
        // record.
        if (firstLaunch == null && lastLaunch == null) {
            currentLaunch.launchId = 1;
            sharedPreferences.edit().putString("bf.app.application.last_launch_info", currentLaunch.toString()).apply();

            firstLaunch = currentLaunch;
            sharedPreferences.edit().putString("bf.app.application.first_launch_info", firstLaunch.toString()).apply();

            lastLaunch = currentLaunch;
        } else if (firstLaunch != null && lastLaunch != null) {
            // For example, if the stored last launch has launchId 7, this launch gets 8 and
            // replaces it as the stored last record. The in-memory lastLaunch still holds launch 7
            // until the next load.
            currentLaunch.launchId = lastLaunch.launchId + 1;
            sharedPreferences.edit().putString("bf.app.application.last_launch_info", currentLaunch.toString()).apply();
        }
    }
}
