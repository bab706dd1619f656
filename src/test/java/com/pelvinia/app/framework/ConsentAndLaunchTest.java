/*
 * Tests consent and launch bookkeeping. GDPR status comes from the locale, the SIM country, or
 * flags written to shared preferences. The game's KS.SetGdprGranted calls move the consent state
 * and notify listeners. LaunchTracker counts launches and carries over data from the old default
 * preferences file. Launch ids begin at 1 in each test because the base class clears the tracker's
 * statics first.
 */
package com.pelvinia.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.dalralio.framework.unity.KS;
import com.dalralio.slots.AppTestBase;
import com.pelvinia.common.preference.PreferenceStore;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.util.LaunchTracker;

public class ConsentAndLaunchTest extends AppTestBase {

    @Test
    @Config(qualifiers = "de-rDE")
    public void euUserWaitsForTheGameToGrantConsent() throws Exception {
        assertTrue(GdprConsentManager.isGdprUser());
        assertEquals(GdprConsentManager.ConsentState.TO_BE_CONFIRMED, GdprConsentManager.getConsentState());
        final List<GdprConsentManager.ConsentState> told = new ArrayList<>();
        GdprConsentManager.addConsentListener((oldState, newState) -> told.add(newState));

        KS.SetGdprGranted("{\"isGranted\":false}");
        assertEquals(GdprConsentManager.ConsentState.DECLINED, GdprConsentManager.getConsentState());
        KS.SetGdprGranted("{\"isGranted\":true}");
        // The grant is sent twice on purpose. The listener list at the end must hold a single
        // ACCEPTED, so a call that leaves the state unchanged must not notify again.
        KS.SetGdprGranted("{\"isGranted\":true}");
        // The stored GrantedState flag may be written after the state change is visible, so the
        // test polls until it reads 1.
        awaitTrue(() -> GdprConsentManager.getPrefs().getInt("GrantedState", 0) == 1);

        assertEquals(GdprConsentManager.ConsentState.ACCEPTED, GdprConsentManager.getConsentState());
        assertEquals(List.of(GdprConsentManager.ConsentState.DECLINED, GdprConsentManager.ConsentState.ACCEPTED), told);
    }

    @Test
    public void euSimMakesAGdprUserWhenTheLocaleIsNot() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        // init is called again so that the SIM country set on the line above is read.
        GdprConsentManager.init();
        assertTrue(GdprConsentManager.isGdprUser());
        assertEquals(GdprConsentManager.ConsentState.TO_BE_CONFIRMED, GdprConsentManager.getConsentState());
    }

    @Test
    public void anotherProcessWritingTheFlagsIsFollowed() throws Exception {
        assertFalse(GdprConsentManager.isGdprUser());
        // Writes the flag straight into shared preferences, as another process would. settle lets
        // the change reach the consent manager before the state is read.
        GdprConsentManager.getPrefs().putInt("GdprUserState", 1);
        settle();
        assertEquals(GdprConsentManager.ConsentState.TO_BE_CONFIRMED, GdprConsentManager.getConsentState());
        GdprConsentManager.getPrefs().putInt("GrantedState", 2);
        settle();
        assertEquals(GdprConsentManager.ConsentState.DECLINED, GdprConsentManager.getConsentState());
    }

    @Test
    public void launchesAreCountedAndTheFirstIsKept() {
        LaunchTracker.loadLaunchInfo(app);
        assertEquals(1, LaunchTracker.getCurrentLaunch().launchId);
        LaunchTracker.loadLaunchInfo(app);
        LaunchTracker.loadLaunchInfo(app);

        // Three loads give ids 1, 2 and 3. The current launch is the newest, the last launch is
        // the one before it (2), and the first stays 1.
        assertEquals(3, LaunchTracker.getCurrentLaunch().launchId);
        assertEquals(1, LaunchTracker.getFirstLaunch().launchId);
        assertEquals(2, LaunchTracker.getLastLaunch().launchId);
        assertEquals("1.0.0", LaunchTracker.getCurrentLaunch().appVersion);
    }

    @Test
    public void launchInfoOfTheOldDefaultFileIsCarriedOver() {
        // Launch id 7 saved in the old default file becomes the first launch, and the next load
        // counts on to 8. That JSON has no version code, so appVersionCode reads -1.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putString("bf.app.application.last_launch_info", "{\"launchId\":7,\"appVersion\":\"0.9\",\"osVersion\":\"9\"}").commit();
        LaunchTracker.loadLaunchInfo(app);

        assertEquals(8, LaunchTracker.getCurrentLaunch().launchId);
        assertEquals(7, LaunchTracker.getFirstLaunch().launchId);
        assertEquals(-1, LaunchTracker.getFirstLaunch().appVersionCode);
    }
}
