package com.zalrefen.songs.ikhits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again at a fixed interval on the main thread while running is set.
 */
final class Blinker {

    /**
     * The handler is bound to the main looper, so the task always runs on the main thread
     * whichever thread posts it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable task;

    Blinker(final Runnable blink) {
        // The task checks running before each blink, so clearing the flag ends the chain even if a
        // post is already queued; at 500 ms it blinks twice a second.
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Clearing the flag comes first, so a run that slips through neither blinks nor posts again.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
