/*
 * Process-wide singleton that stores the latest device volume and passes each change to every ad
 * session from the registry. It also switches TreeWalker between h() and g() as foreground state
 * changes. a(Context) builds the volume observer from the factory and config provider. d() starts
 * the observer and e() stops it, together with TreeWalker and the object from b.g().
 */
package com.iab.omid.library.applovin.internal;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.applovin.walking.TreeWalker;

public class i_2 implements d.a, com.iab.omid.library.applovin.devicevolume.c {
    private static i_2 instance;
    private com.iab.omid.library.applovin.devicevolume.d volumeObserver;
    private c adSessionRegistry;
    /**
     * Stays at 0.0 until the first volume callback. b() returns the last value received.
     */
    private float volume = 0.0F;
    private final com.iab.omid.library.applovin.devicevolume.e volumeObserverFactory;
    private final com.iab.omid.library.applovin.devicevolume.b volumeConfigProvider;

    /**
     * Fetched from c.c() on first use and cached afterwards.
     */
    private c getAdSessionRegistry() {
        if (adSessionRegistry == null) {
            adSessionRegistry = c.c();
        }
        return adSessionRegistry;
    }

    /**
     * The volume is stored first, so b() already returns the new value while sessions are being
     * notified.
     */
    @Override
    public void a(float volume) {
        this.volume = volume;
        for (com.iab.omid.library.applovin.adsession.a adSession : getAdSessionRegistry().a()) {
            adSession.getAdSessionStatePublisher().a(volume);
        }
    }

    /**
     * volumeObserver is assigned only here, so this must run before d() or e().
     */
    public void a(Context context) {
        com.iab.omid.library.applovin.devicevolume.a volumeConfig = volumeConfigProvider.a();
        volumeObserver = volumeObserverFactory.a(new Handler(), context, volumeConfig, this);
    }

    @Override
    public void a(boolean isOnForeground) {
        if (isOnForeground) {
            TreeWalker.getInstance().h();
        } else {
            TreeWalker.getInstance().g();
        }
    }

    public i_2(com.iab.omid.library.applovin.devicevolume.e volumeObserverFactory, com.iab.omid.library.applovin.devicevolume.b volumeConfigProvider) {
        this.volumeObserverFactory = volumeObserverFactory;
        this.volumeConfigProvider = volumeConfigProvider;
    }

    /**
     * Built on first call with a new factory and config provider. Later calls return the same
     * instance.
     */
    public static i_2 c() {
        if (instance == null) {
            com.iab.omid.library.applovin.devicevolume.b volumeConfigProvider = new com.iab.omid.library.applovin.devicevolume.b();
            com.iab.omid.library.applovin.devicevolume.e volumeObserverFactory = new com.iab.omid.library.applovin.devicevolume.e();
            instance = new i_2(volumeObserverFactory, volumeConfigProvider);
        }
        return instance;
    }

    public float b() {
        return volume;
    }

    /**
     * Registers this as a listener before calling e(), then calls h() and volumeObserver.c().
     */
    public void d() {
        b.g().a(this);
        b.g().e();
        TreeWalker.getInstance().h();
        volumeObserver.c();
    }

    /**
     * Undoes d(): TreeWalker j(), then b.g().f(), then the volume observer's d().
     */
    public void e() {
        TreeWalker.getInstance().j();
        b.g().f();
        volumeObserver.d();
    }
}
