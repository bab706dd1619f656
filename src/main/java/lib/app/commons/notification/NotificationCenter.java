package lib.app.commons.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvinia.app.framework.BFApplication;

import app.toolkit.commons.system.PermissionUtils;
import app.util.ParamStore;

/**
 * Delivers the framework's config-load notifications to observers in this process. A notification
 * is the broadcast ConfigStore sends under the app's broadcast permission, so observers in every
 * process hear each load.
 */
public class NotificationCenter {
    public static final String EXTRA_IS_CHANGED = "BF.IS_CHANGED";

    /**
     * Returns the observer to hand to removeObserver.
     */
    public static BroadcastReceiver addObserver(final String name, final ConfigLoadListener listener) {
        Context context = BFApplication.getContext();
        BroadcastReceiver observer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ParamStore paramStore = new ParamStore();
                paramStore.putBoolean(EXTRA_IS_CHANGED, intent.getBooleanExtra(EXTRA_IS_CHANGED, false));
                listener.onReceive(name, paramStore);
            }
        };
        context.registerReceiver(observer, new IntentFilter(name), PermissionUtils.getBroadcastPermission(context), null);
        return observer;
    }

    public static void removeObserver(BroadcastReceiver observer) {
        BFApplication.getContext().unregisterReceiver(observer);
    }
}
