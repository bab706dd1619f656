package com.iab.omid.library.vungle.adsession;

import com.iab.omid.library.vungle.publisher.AdSessionStatePublisher;

/**
 * Stand-in for the Open Measurement SDK's ad session: it has a state publisher.
 */
public class a {
    private final AdSessionStatePublisher publisher;

    public a(AdSessionStatePublisher publisher) {
        this.publisher = publisher;
    }

    public AdSessionStatePublisher getAdSessionStatePublisher() {
        return publisher;
    }
}
