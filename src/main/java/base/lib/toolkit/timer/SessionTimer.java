package base.lib.toolkit.timer;

import android.os.Handler;

/**
 * Runs one task after a delay on the given handler, unless cancelled first. Scheduling again
 * replaces the task that is still pending.
 */
public class SessionTimer {
    private Handler handler;
    private Runnable task;

    public synchronized void schedule(Runnable runnable, long delayMillis, Handler handler) {
        cancel();
        this.handler = handler;
        this.task = runnable;
        handler.postDelayed(runnable, delayMillis);
    }

    public synchronized void cancel() {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
        handler = null;
        task = null;
    }
}
