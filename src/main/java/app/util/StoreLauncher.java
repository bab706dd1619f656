package app.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pelvinia.app.framework.BFApplication;

/**
 * Opens an app's page in the store app, or on the store's web site when no store app is there.
 */
public class StoreLauncher {
    public static void openStorePage(String packageId) {
        if (!startView("market://details?id=" + packageId)) {
            startView("https://play.google.com/store/apps/details?id=" + packageId);
        }
    }

    private static boolean startView(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            BFApplication.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger2.warn("StoreLauncher", "nothing opens " + url);
            return false;
        }
    }
}
