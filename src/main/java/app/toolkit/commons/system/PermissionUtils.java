package app.toolkit.commons.system;

import android.content.Context;

public class PermissionUtils {
    /**
     * The app's own signature permission, declared in the manifest. It guards the framework's
     * broadcasts, so only this app (or one signed alike) sends and receives them.
     */
    public static String getBroadcastPermission(Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_BROADCAST";
    }
}
