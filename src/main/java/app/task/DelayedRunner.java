package app.task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay, in the order of their due times.
 */
public class DelayedRunner {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
