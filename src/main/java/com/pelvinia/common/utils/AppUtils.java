/*
 * Static helpers that ask the package manager about installed apps and open a URI in whatever
 * activity handles it.
 */
package com.pelvinia.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.util.Logger2;

public class AppUtils {

    public static class AppLauncher {

        public static boolean isInstalled(Context context, String packageName) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that is how the method answers false.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * This app's label.
         */
        public static String getAppName(Context context) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public static void openUri(Context context, Uri uri) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets a non-activity context start the activity. When nothing handles the
            // URI, a warning is logged and nothing is thrown.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger2.warn("AppLauncher", "nothing opens " + uri);
            }
        }
    }
}
