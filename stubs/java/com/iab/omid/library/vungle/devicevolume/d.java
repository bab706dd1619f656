package com.iab.omid.library.vungle.devicevolume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Stand-in for the Open Measurement SDK's device volume observer: while started, it reports the
 * media volume to its listener at start and on each change of the system settings.
 */
public class d extends ContentObserver {
    private final Context context;
    private final AudioManager audioManager;
    private final a calculator;
    private final c listener;
    private float lastVolume = -1f;

    public d(Handler handler, Context context, a calculator, c listener) {
        super(handler);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.calculator = calculator;
        this.listener = listener;
    }

    public void c() {
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
        onChange(false);
    }

    public void d() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        float volume = calculator.a(audioManager);
        if (volume != lastVolume) {
            lastVolume = volume;
            listener.a(volume);
        }
    }
}
