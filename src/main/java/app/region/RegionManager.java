package app.region;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvinia.app.framework.BFApplication;

import java.util.Locale;

/**
 * The device's region, as upper-case ISO country codes: from the locale setting and from the SIM.
 * Codes that are not known are "", never null.
 */
public class RegionManager {
    private static RegionManager instance;

    public static synchronized RegionManager getInstance() {
        if (instance == null) {
            instance = new RegionManager();
        }
        return instance;
    }

    public String getLocaleCountryCode() {
        return Locale.getDefault().getCountry().toUpperCase(Locale.US);
    }

    public String getSimRegion() {
        TelephonyManager telephonyManager = (TelephonyManager) BFApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String simCountry = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        return simCountry == null ? "" : simCountry.toUpperCase(Locale.US);
    }

    /**
     * The SIM's country when one is known, otherwise the locale's.
     */
    public String getRegion() {
        String simRegion = getSimRegion();
        return TextUtils.isEmpty(simRegion) ? getLocaleCountryCode() : simRegion;
    }
}
