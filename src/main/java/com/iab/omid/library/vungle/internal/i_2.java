package com.iab.omid.library.vungle.internal;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.vungle.walking.TreeWalker;

/**
 * Tracks the device volume and passes changes on to the active ad sessions.
 */
public class i_2 implements d.a, com.iab.omid.library.vungle.devicevolume.c {
    /**
     * Session source, fetched from c.c() on first use by a() and kept from then on.
     */
    private c e;

    /**
     * Last volume reported through a(float); 0 until the first callback arrives.
     */
    private float a = 0.0f;

    private final com.iab.omid.library.vungle.devicevolume.e b_3;

    private final com.iab.omid.library.vungle.devicevolume.b c_3;
    private com.iab.omid.library.vungle.devicevolume.d d;

    private static i_2 f;

    public i_2(final com.iab.omid.library.vungle.devicevolume.e volumeObserverFactory, final com.iab.omid.library.vungle.devicevolume.b volumeSourceFactory) {
        this.b_3 = volumeObserverFactory;
        this.c_3 = volumeSourceFactory;
    }

    private c a() {
        if (e == null) {
            e = c.c();
        }
        return e;
    }

    public static i_2 c() {
        if (f == null) {
            final com.iab.omid.library.vungle.devicevolume.b volumeSourceFactory = new com.iab.omid.library.vungle.devicevolume.b();
            final com.iab.omid.library.vungle.devicevolume.e volumeObserverFactory = new com.iab.omid.library.vungle.devicevolume.e();
            f = new i_2(volumeObserverFactory, volumeSourceFactory);
        }

        return f;
    }

    @Override
    public void a(final float v) {
        // Stored before the fan-out so b() returns the newest volume even when no session is
        // active.
        this.a = v;
        for (com.iab.omid.library.vungle.adsession.a adSession : a().a()) {
            adSession.getAdSessionStatePublisher().a(v);
        }
    }

    public void a(Context context) {
        final com.iab.omid.library.vungle.devicevolume.a volumeSource = c_3.a();
        // d is only assigned here, so a(Context) must run before d() or e(), which would otherwise
        // throw NullPointerException.
        d = b_3.a(new Handler(), context, volumeSource, this);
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
        return a;
    }

    /**
     * Starts tracking; needs a(Context) to have run first.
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
