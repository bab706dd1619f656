/*
 * Works out a GDPR consent state from two persisted tri-state flags, one for whether the user
 * falls under GDPR and one for whether consent was granted, and tells registered listeners when
 * that state changes. init() loads both flags. In the main process it then decides GDPR membership
 * from the locale country or, failing that, the SIM region, and computes the state. Setters change
 * the in-memory flag at once, persist it on a background thread and recompute. Content observers
 * reload a flag when its stored key changes. All state is static and shared within the process.
 */
package com.pelvinia.app.framework;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.region.RegionManager;
import app.util.Logger2;
import com.pelvinia.common.preference.PreferenceStore;

import java.util.ArrayList;

public class GdprConsentManager {

    /**
     * UNKNOWN means the GDPR flag is unset. updateConsentState picks the other three from the GDPR
     * and grant flags.
     */
    public enum ConsentState {UNKNOWN(0), TO_BE_CONFIRMED(1), ACCEPTED(2), DECLINED(3);
        private int value = 0;

        private ConsentState(int value) {
            this.value = value;
        }
    }

    private static final String PREF_NAME = "BFGdprConsent";

    public interface ConsentChangeListener {
        void onConsentChanged(ConsentState oldState, ConsentState newState);
    }

    /**
     * Bound to the main looper, so both content observers registered in init() receive onChange on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in registration order. The list is not synchronized and accepts duplicates, so a
     * listener added twice is notified twice.
     */
    private static final ArrayList<ConsentChangeListener> listeners = new ArrayList<>();

    private final static String[] EU_COUNTRY_CODES = new String[] {"AT", "BE", "BG", "CY", "CZ", "DK", "EE", "FI", "DE", "HR", "FR", "GR", "HU", "IE",
            "IS", "IT", "LI", "LV", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB"};

    private static final String PREFS_KEY_GDPR_USER_STATE = "GdprUserState";
    private static final String PREFS_KEY_GRANTED_STATE = "GrantedState";

    /**
     * Both flags mirror stored ints: 1 is true and 2 is false. A missing key, which is read as 0,
     * or any other number gives null.
     */
    private static Boolean userConsent = null;
    private static Boolean grantedConsent = null;
    private static ConsentState consentState = ConsentState.UNKNOWN;

    private static boolean initialized = false;


    public enum DialogStyle {
        CONTINUE_STYLE(0),
        AGREE_STYLE(1);
        private int value = 0;

        private DialogStyle(int value) {
            this.value = value;
        }

        /**
         * Maps 0 to CONTINUE_STYLE and every other int to AGREE_STYLE, so 5 yields AGREE_STYLE.
         */
        static DialogStyle fromValue(int value) {
            switch (value) {
                case 0:
                    return CONTINUE_STYLE;
                default:
                    return AGREE_STYLE;
            }
        }

    }

    /**
     * Used by the GDPR-flag observer. It re-reads only the GDPR flag, not the grant flag.
     */
    static void reloadUserState() {
        loadGdprUser();
    }

    static void refreshConsentState() {
        updateConsentState();
    }

    public static void addConsentListener(ConsentChangeListener listener) {
        listeners.add(listener);
    }

    public static ConsentState getConsentState() {
        return consentState;
    }

    static PreferenceStore getPrefs() {
        return PreferenceStore.open(BFApplication.getContext(), PREF_NAME);
    }

    /**
     * Both flags are loaded before region detection, so setGdprUser can compare with the stored
     * value and skip the write when they match.
     */
    static void init() {
        Logger2.debug("HSGDPR", "init() processName=" + BFApplication.getProcessName());
        loadGdprUser();
        loadGranted();
        // Only the main process runs detection and may write the GDPR flag. Other processes keep
        // the stored value as loaded.
        if (BFApplication.isMainProcess()) {
            String countryCode = RegionManager.getInstance().getLocaleCountryCode();
            Logger2.debug("HSGDPR", "Locale.getDefault() - countryCode=" + countryCode);
            // A listed locale country wins. Otherwise the SIM region decides and is stored either
            // way: locale US with SIM IT gives true, and locale US with SIM US gives false.
            if (isEuCountry(countryCode)) {
                setGdprUser(true);
            } else {
                countryCode = RegionManager.getInstance().getSimRegion();
                Logger2.debug("HSGDPR", "SIMCard identifier: countryCode=" + countryCode);
                setGdprUser(isEuCountry(countryCode));
            }
        }
        // Needed when setGdprUser was skipped or found no change, since then nothing has yet
        // turned the loaded flags into a state.
        updateConsentState();

        // On a change to the stored GDPR flag, it reloads that flag, recomputes, and notifies only
        // if the state differs from the one held before the reload.
        PreferenceStore.registerObserver(BFApplication.getContext(), new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange) {
                Logger2.debug("HSGDPR", "ContentObserver PREFS_KEY_GDPR_USER_STATE old consentState=" + consentState);
                ConsentState oldConsentState = consentState;
                reloadUserState();
                refreshConsentState();

                Logger2.debug("HSGDPR", "ContentObserver PREFS_KEY_GDPR_USER_STATE new consentState=" + consentState);

                //controlla se lo stato del consenso del'utente e' cambiato
                if (consentState != oldConsentState) {
                    notifyListeners(oldConsentState, consentState);
                }
            }
        }, PREF_NAME, PREFS_KEY_GDPR_USER_STATE);

        PreferenceStore.registerObserver(BFApplication.getContext(), new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange) {
                Logger2.debug("HSGDPR", "ContentObserver PREFS_KEY_GRANTED_STATE old consentState=" + consentState);
                ConsentState oldConsentState = consentState;
                loadGranted();
                refreshConsentState();

                Logger2.debug("HSGDPR", "ContentObserver PREFS_KEY_GRANTED_STATE new consentState=" + consentState);

                //controlla se lo stato del consenso del'utente e' cambiato
                if (consentState != oldConsentState) {
                    notifyListeners(oldConsentState, consentState);
                }
            }
        }, PREF_NAME, PREFS_KEY_GRANTED_STATE);
    }

    /**
     * Upper-cases the code and then scans the table, so "de" matches "DE" and "US" returns false.
     * toUpperCase runs first, so the argument must not be null.
     */
    private static boolean isEuCountry(String countryCode) {
        countryCode = countryCode.toUpperCase();
        for (String ec : EU_COUNTRY_CODES) {
            if (TextUtils.equals(countryCode, ec)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null flag counts as not GDPR, so this returns false until a value is stored or detected.
     */
    public static boolean isGdprUser() {
        return userConsent != null && userConsent;
    }

    private static void loadGdprUser() {
        int value = getPrefs().getInt(PREFS_KEY_GDPR_USER_STATE, 0);

        Logger2.debug("HSGDPR", "loadGdprUser=" + value);

        if (value == 1)
            userConsent = true;
        else if (value == 2)
            userConsent = false;
        else {
            userConsent = null;
        }
    }

    private static void loadGranted() {
        int value = getPrefs().getInt(PREFS_KEY_GRANTED_STATE, 0);

        Logger2.debug("HSGDPR", "loadGranted=" + value);

        if (value == 1)
            grantedConsent = true;
        else if (value == 2)
            grantedConsent = false;
        else {
            grantedConsent = null;
        }
    }

    /**
     * Iterates over a copy, so a listener that registers another listener during its callback does
     * not disturb the loop. Callbacks run on the caller's thread.
     */
    private static void notifyListeners(ConsentState oldConsentState, ConsentState newConsentState) {
        for (ConsentChangeListener l : new ArrayList<>(listeners))
            l.onConsentChanged(oldConsentState, newConsentState);

    }

    private static void setGdprUser(boolean isGdprUser) {
        Logger2.debug("HSGDPR", "setGdprUser=" + isGdprUser);
        // An unchanged value neither writes nor notifies.
        if (userConsent == null || userConsent != isGdprUser) {
            userConsent = isGdprUser;
            // The write happens off the calling thread and reads userConsent when it runs; writes
            // take turns, so the last one stores the latest choice.
            new Thread() {
                @Override
                public void run() {
                    synchronized (GdprConsentManager.class) {
                        getPrefs().putInt(PREFS_KEY_GDPR_USER_STATE, userConsent ? 1 : 2);
                    }
                }
            }.start();
            // The field was set before the thread started, so this recompute sees the new value
            // even before the write lands.
            ConsentState old = consentState;
            updateConsentState();
            Logger2.debug("HSGDPR", "setGdprUser consentState: old=" + old + " new=" + consentState);

            if (consentState != old) {
                notifyListeners(old, consentState);
            }
        }
    }

    /**
     * Follows the same steps as setGdprUser. It skips unchanged values, sets the field first,
     * writes 1 or 2 under the class lock on a background thread, and notifies only if the derived
     * state changes.
     */
    public static void setGranted(boolean granted) {
        Logger2.debug("HSGDPR", "setGranted=" + granted);
        if (grantedConsent == null || grantedConsent != granted) {
            grantedConsent = granted;
            new Thread() {
                @Override
                public void run() {
                    synchronized (GdprConsentManager.class) {
                        getPrefs().putInt(PREFS_KEY_GRANTED_STATE, grantedConsent ? 1 : 2);
                    }
                }
            }.start();

            ConsentState old = consentState;
            updateConsentState();
            Logger2.debug("HSGDPR", "setGranted consentState: old=" + old + " new=" + consentState);

            if (consentState != old) {
                notifyListeners(old, consentState);
            }
        }
    }

    /**
     * A null GDPR flag gives UNKNOWN. GDPR true gives TO_BE_CONFIRMED, ACCEPTED or DECLINED for a
     * grant flag of null, true or false. GDPR false gives ACCEPTED whatever the grant flag holds.
     */
    private static void updateConsentState() {
        ConsentState oldConsentState = consentState;

        if (userConsent == null) {
            consentState = ConsentState.UNKNOWN;
        } else if (userConsent) {
            if (grantedConsent == null)
                consentState = ConsentState.TO_BE_CONFIRMED;
            else if (grantedConsent)
                consentState = ConsentState.ACCEPTED;
            else
                consentState = ConsentState.DECLINED;
        } else {
            consentState = ConsentState.ACCEPTED;
        }
        Logger2.debug("HSGDPR", "updateConsentState: oldConsentState=" + oldConsentState + " consentState=" + consentState);
    }

    public interface ConsentCallback {
        void onAccept();

        void onDecline();
    }
}
