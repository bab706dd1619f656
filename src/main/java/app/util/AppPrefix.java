package app.util;

import android.content.Context;

/**
 * Prefix of the framework's own preference files. It is the package name, so "<prefix>_preferences"
 * is the app's default preferences file.
 */
public class AppPrefix {
    public static String getPrefix(Context context) {
        return context.getPackageName();
    }
}
