package com.iab.omid.library.applovin.devicevolume;

/**
 * Stand-in for the Open Measurement SDK's volume calculator provider.
 */
public class b {
    public a a() {
        return new a();
    }
}
