package com.iab.omid.library.vungle.internal;

import com.iab.omid.library.vungle.adsession.a;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Open Measurement SDK's ad session registry: a() is the live collection of
 * active ad sessions.
 */
public class c {
    private static final c instance = new c();
    private final Collection<a> activeSessions = new CopyOnWriteArrayList<>();

    public static c c() {
        return instance;
    }

    public Collection<a> a() {
        return activeSessions;
    }
}
