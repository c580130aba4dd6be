/*
 * Repeats a task on the main thread every half second between start() and stop(), with the first
 * run coming one interval after start().
 */
package com.norteto.ceramah.ustad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread while started; the screens use it to blink
 * the time label while playback is paused. start() and stop() may be called any number of times.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private boolean running;

    /**
     * Runs the task and then reposts itself, so one pending post keeps the cycle going until
     * stop() removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The flag keeps a second start() from posting a second tick, which would double the blink
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
