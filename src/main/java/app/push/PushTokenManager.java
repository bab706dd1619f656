/*
 * Reads the push token that PushManager.updateToken writes, using PushManager's own preference
 * file and key so both sides agree.
 */
package app.push;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.app.push.impl.PushManager;
import com.pelvinia.common.preference.PreferenceStore;

public class PushTokenManager {
    /**
     * The token PushManager keeps; "" before one came.
     */
    public static String getDeviceToken() {
        return PreferenceStore.open(BFApplication.getContext(), PushManager.PREF_FILE).getString(PushManager.PREF_KEY_TOKEN, "");
    }
}
