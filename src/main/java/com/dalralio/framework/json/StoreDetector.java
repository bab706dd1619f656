/*
 * Looks up the installer package recorded for this app and checks, by package name, whether the
 * Google Play Store or Amazon Appstore apps are installed.
 */
package com.dalralio.framework.json;

import android.content.Context;

import com.pelvinia.common.utils.AppUtils;

import app.util.Logger2;

/**
 * Which store installed the app, and which stores are installed.
 */
public class StoreDetector {
    private static final String GOOGLE_PLAY = "com.android.vending";
    private static final String AMAZON_APPSTORE = "com.amazon.venezia";

    /**
     * null when the installer is not recorded.
     */
    public static String getInstallerPackageName(Context context) {
        try {
            // PackageManager throws IllegalArgumentException when the named package is not
            // installed; that case is logged and also returns null.
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            Logger2.error("StoreDetector", e.toString());
            return null;
        }
    }

    public static boolean isGooglePlayInstalled(Context context) {
        return AppUtils.AppLauncher.isInstalled(context, GOOGLE_PLAY);
    }

    public static boolean isAmazonAppstoreInstalled(Context context) {
        return AppUtils.AppLauncher.isInstalled(context, AMAZON_APPSTORE);
    }
}
