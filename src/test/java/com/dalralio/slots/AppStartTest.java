/*
 * Starts the game activity once on a fresh app and checks the state it leaves behind: the
 * application context, accepted consent, the Unity player's current activity, the main-process
 * flag and the launch count.
 */
package com.dalralio.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvinia.app.framework.BFApplication;
import com.pelvinia.app.framework.GdprConsentManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import app.util.LaunchTracker;

public class AppStartTest extends AppTestBase {

    @Test
    public void appAndGameStartWithConsentLaunchAndUnityActivity() throws Exception {
        assertSame(app, BFApplication.getContext());
        assertEquals(GdprConsentManager.ConsentState.ACCEPTED, GdprConsentManager.getConsentState());

        MainActivity activity = startGame();

        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(BFApplication.isMainProcess());
        // The launch id is 1 because the base class resets the launch tracker's statics before
        // each test, so this is the first load.
        assertEquals(1, LaunchTracker.getCurrentLaunch().launchId);
    }
}
