/*
 * Reads the stored IAB TCF purpose-consent string from the activity's default shared preferences.
 */
package com.google.unity.ump;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class GAUmpBF {

    private final Activity activity;

    public GAUmpBF(Activity activity) {
        this.activity = activity;
    }

    public String GetPurposeConsents() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Returns an empty string when the key has never been written.
            return prefs.getString("IABTCF_PurposeConsents", "");
        } catch (Exception exception) {
            // Any failure is logged under the "cmp" tag and also becomes an empty string, so
            // callers cannot tell a failed read from a missing value.
            Log.e("cmp","GetPurposeConsents:", exception);
            return "";
        }
    }
}
