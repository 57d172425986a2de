package com.lanmerix.pop.rock;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is set. The owner starts
 * it by posting task and setting running, and stops it by removing task and clearing running.
 */
public class PeriodicBlinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counted from the end of one run to the start of the next.
     */
    public final long intervalMillis = 500L;
    public boolean running;
    public final Runnable task;

    public PeriodicBlinker(final Runnable runnable) {
        task = new Runnable() {

            @Override
            public void run() {
                runnable.run();
                // Checked after the run, so clearing running, even from inside the runnable, ends
                // the loop without removing task.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
