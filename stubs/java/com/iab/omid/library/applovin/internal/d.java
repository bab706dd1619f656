package com.iab.omid.library.applovin.internal;

/**
 * Stand-in for the Open Measurement SDK's app state holder; a is the listener of foreground
 * changes.
 */
public final class d {
    public interface a {
        void a(boolean isOnForeground);
    }
}
