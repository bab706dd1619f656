package com.iab.omid.library.applovin.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Open Measurement SDK's app state publisher, which the ad SDK carries: it keeps
 * the listeners until tracking stops and tells them the app is in the foreground when tracking
 * starts.
 */
public class b {
    private static final b instance = new b();
    private final List<d.a> listeners = new ArrayList<>();

    public static b g() {
        return instance;
    }

    public synchronized void a(d.a listener) {
        listeners.add(listener);
    }

    public synchronized void e() {
        for (d.a listener : new ArrayList<>(listeners)) {
            listener.a(true);
        }
    }

    public synchronized void f() {
        listeners.clear();
    }
}
