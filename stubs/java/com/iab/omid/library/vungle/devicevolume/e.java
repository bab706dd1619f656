package com.iab.omid.library.vungle.devicevolume;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the Open Measurement SDK's device volume observer factory.
 */
public class e {
    public d a(Handler handler, Context context, a calculator, c listener) {
        return new d(handler, context, calculator, listener);
    }
}
