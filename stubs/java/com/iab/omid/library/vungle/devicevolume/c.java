package com.iab.omid.library.vungle.devicevolume;

/**
 * Stand-in for the Open Measurement SDK's device volume listener.
 */
public interface c {
    void a(float volume);
}
