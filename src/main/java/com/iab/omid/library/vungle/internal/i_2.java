/*
 * Keeps the last device volume and passes each change to every ad session listed by
 * getAdSessionRegistry().a(). c() lazily creates a shared instance. a(Context) builds the volume
 * observer from the two factories, with this object as its callback. d() and e() each make their
 * calls to b.g() and TreeWalker first and then call that observer.
 */
package com.iab.omid.library.vungle.internal;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.vungle.walking.TreeWalker;

/**
 * Tracks the device volume and passes changes on to the active ad sessions.
 */
public class i_2 implements d.a, com.iab.omid.library.vungle.devicevolume.c {
    /**
     * Session source, fetched from c.c() on first use by getAdSessionRegistry() and kept from
     * then on.
     */
    private c adSessionRegistry;

    private float volume = 0.0f;

    private final com.iab.omid.library.vungle.devicevolume.e volumeObserverFactory;

    private final com.iab.omid.library.vungle.devicevolume.b volumeSourceFactory;
    private com.iab.omid.library.vungle.devicevolume.d volumeObserver;

    private static i_2 instance;

    /**
     * The factories are injected here; c() supplies new default ones.
     */
    public i_2(final com.iab.omid.library.vungle.devicevolume.e volumeObserverFactory, final com.iab.omid.library.vungle.devicevolume.b volumeSourceFactory) {
        this.volumeObserverFactory = volumeObserverFactory;
        this.volumeSourceFactory = volumeSourceFactory;
    }

    private c getAdSessionRegistry() {
        if (adSessionRegistry == null) {
            adSessionRegistry = c.c();
        }
        return adSessionRegistry;
    }

    public static i_2 c() {
        if (instance == null) {
            final com.iab.omid.library.vungle.devicevolume.b volumeSourceFactory = new com.iab.omid.library.vungle.devicevolume.b();
            final com.iab.omid.library.vungle.devicevolume.e volumeObserverFactory = new com.iab.omid.library.vungle.devicevolume.e();
            instance = new i_2(volumeObserverFactory, volumeSourceFactory);
        }

        return instance;
    }

    /**
     * Stores the volume before forwarding it, so b() already returns the new value while the
     * sessions are being notified.
     */
    @Override
    public void a(final float v) {
        this.volume = v;
        for (com.iab.omid.library.vungle.adsession.a adSession : getAdSessionRegistry().a()) {
            adSession.getAdSessionStatePublisher().a(v);
        }
    }

    public void a(Context context) {
        final com.iab.omid.library.vungle.devicevolume.a volumeSource = volumeSourceFactory.a();
        // volumeObserver is only assigned here, so a(Context) must run before d() or e(), which
        // would otherwise throw NullPointerException.
        volumeObserver = volumeObserverFactory.a(new Handler(), context, volumeSource, this);
    }

    @Override
    public void a(boolean foreground) {
        if (foreground) {
            TreeWalker.getInstance().h();
        } else {
            TreeWalker.getInstance().g();
        }
    }

    public float b() {
        return volume;
    }

    /**
     * d() ends its TreeWalker step with the same call that a(true) makes.
     */
    public void d() {
        b.g().a(this);
        b.g().e();
        TreeWalker.getInstance().h();

        volumeObserver.c();
    }

    /**
     * Uses the same three objects as d(), with the first two in reverse order and the observer
     * still called last.
     */
    public void e() {
        TreeWalker.getInstance().j();
        b.g().f();

        volumeObserver.d();
    }


}
