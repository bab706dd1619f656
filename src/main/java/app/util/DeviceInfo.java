package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvinia.app.framework.BFApplication;

/**
 * Version figures of the installed app and of the OS. The app's are read from the package manager
 * on every call, so an upgrade is seen at once.
 */
public class DeviceInfo {

    public static int getVersionCode() {
        return getAppVersionCode(BFApplication.getContext());
    }

    public static String getVersionName() {
        return getAppVersionName(BFApplication.getContext());
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getOsVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 0 when the package can't be looked up.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /**
     * "" when the package can't be looked up or has no version name.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("DeviceInfo", e.toString());
            return null;
        }
    }
}
