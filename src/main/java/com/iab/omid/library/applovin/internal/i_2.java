package com.iab.omid.library.applovin.internal;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.applovin.walking.TreeWalker;

/**
 * Process-wide instance that keeps the last volume reported and forwards volume and foreground
 * changes.
 */
public class i_2 implements d.a, com.iab.omid.library.applovin.devicevolume.c {
    private static i_2 f;
    private com.iab.omid.library.applovin.devicevolume.d d;
    private c e;
    private float a = 0.0F;
    private final com.iab.omid.library.applovin.devicevolume.e b_3;
    private final com.iab.omid.library.applovin.devicevolume.b c_3;

    /**
     * Caches c.c() on first use.
     */
    private c a() {
        if (e == null) {
            e = c.c();
        }
        return e;
    }

    @Override
    public void a(float volume) {
        // Stored before forwarding, so b() already returns the new value.
        a = volume;
        for (com.iab.omid.library.applovin.adsession.a adSession : a().a()) {
            adSession.getAdSessionStatePublisher().a(volume);
        }
    }

    /**
     * d is assigned only here, so this must run before d() or e().
     */
    public void a(Context context) {
        com.iab.omid.library.applovin.devicevolume.a volumeConfig = c_3.a();
        d = b_3.a(new Handler(), context, volumeConfig, this);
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
        this.b_3 = volumeObserverFactory;
        this.c_3 = volumeConfigProvider;
    }

    /**
     * Created on first call; later calls return the same instance.
     */
    public static i_2 c() {
        if (f == null) {
            com.iab.omid.library.applovin.devicevolume.b volumeConfigProvider = new com.iab.omid.library.applovin.devicevolume.b();
            com.iab.omid.library.applovin.devicevolume.e volumeObserverFactory = new com.iab.omid.library.applovin.devicevolume.e();
            f = new i_2(volumeObserverFactory, volumeConfigProvider);
        }
        return f;
    }

    /**
     * Stays 0.0 until the first volume callback.
     */
    public float b() {
        return a;
    }

    /**
     * Registers this as a listener before calling e(), then calls h() and d.c().
     */
    public void d() {
        b.g().a(this);
        b.g().e();
        TreeWalker.getInstance().h();
        d.c();
    }

    public void e() {
        TreeWalker.getInstance().j();
        b.g().f();
        d.d();
    }
}
