package com.iab.omid.library.applovin.walking;

import android.util.Log;

/**
 * Stand-in for the Open Measurement SDK's view tree walker, which measures the ads' views while the
 * app is in the foreground: it logs being started, paused and stopped.
 */
public class TreeWalker {
    private static final TreeWalker instance = new TreeWalker();

    public static TreeWalker getInstance() {
        return instance;
    }

    public void g() {
        Log.d("OMID", "tree walker paused");
    }

    public void h() {
        Log.d("OMID", "tree walker started");
    }

    public void j() {
        Log.d("OMID", "tree walker stopped");
    }
}
