package app.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pelvinia.app.framework.BFApplication;

/**
 * Opens an app's page in the store app.
 */
public class StoreLauncher {
    public static void openStorePage(String packageId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId));
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BFApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger2.warn("StoreLauncher", "no store app opens " + intent.getDataString());
        }
    }
}
