/*
 * Caches, per process, the device advertising ID and a unique ID derived from it. getUniqueId
 * first reads a stored preference value. Only when that is empty does it fall back to
 * getAdvertisingId and then to the application's fallback ID, and it saves the chosen value so
 * later launches reuse it. Both values live in static fields, so after the first lookup neither
 * call goes back to Play services or preferences.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.common.preference.PreferenceStore;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingUtils {
    private static String advertisingId;
    private static String uniqueId;

    public static String getAdvertisingId(Context context) {
        // A cached empty string is also non-null, so a failed lookup is not retried in this
        // process.
        if (advertisingId != null) {
            return advertisingId;
        }

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (adInfo != null) {
                advertisingId = adInfo.getId();
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | SecurityException exception) {
            // Expected Play services failures are only logged. The ID stays null here and becomes
            // "" below.
            Logger2.debug("BFAdUtils", exception.toString());
        } catch (Throwable e) {
            Logger2.debug("BFAdUtils", e.toString());
            // In debuggable builds, unexpected errors other than ClassNotFoundException are
            // rethrown so they show up. Non-debuggable builds log them and carry on.
            if (Logger2.isDebuggable() && (!(e instanceof ClassNotFoundException)))
                throw e;
        }
        if (advertisingId == null) {
            advertisingId = "";
        }
        return advertisingId;
    }
    public static String getUniqueId() {
        if (!TextUtils.isEmpty(uniqueId))
            return uniqueId;
        uniqueId = PreferenceStore.open(BFApplication.getContext(), "framework_application").getString("bf.app.application.uniqueId", "");
        // An empty stored value means no ID has been saved yet, so one is derived here.
        if (TextUtils.isEmpty(uniqueId)) {
            String aid = getAdvertisingId(BFApplication.getContext());
            if (TextUtils.isEmpty(aid)) {
                aid = BFApplication.getFallbackUniqueId();
            }
            // The preference is read again just before writing, so a value stored in the meantime
            // wins over the freshly derived one.
            String caid = PreferenceStore.open(BFApplication.getContext(), "framework_application").getString("bf.app.application.uniqueId", "");
            if (TextUtils.isEmpty(caid)) {
                uniqueId = aid;
                PreferenceStore.open(BFApplication.getContext(), "framework_application").putString("bf.app.application.uniqueId", uniqueId);
            } else {
                uniqueId = caid;
            }
        }
        return uniqueId;
    }


}
