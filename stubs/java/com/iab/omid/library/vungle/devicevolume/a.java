package com.iab.omid.library.vungle.devicevolume;

import android.media.AudioManager;

/**
 * Stand-in for the Open Measurement SDK's volume calculator: the media volume from 0 to 1.
 */
public class a {
    public float a(AudioManager audioManager) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return max <= 0 ? 0f : (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }
}
