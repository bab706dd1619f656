package com.iab.omid.library.vungle.publisher;

import android.util.Log;

/**
 * Stand-in for the Open Measurement SDK's ad session state publisher, which passes the device
 * volume on to the ad's measurement script: it logs the volume.
 */
public class AdSessionStatePublisher {
    public void a(float volume) {
        Log.d("OMID", "device volume " + volume);
    }
}
