/*
 * Calls the given tick on the main thread every 500 ms between start() and stop(), with the first
 * tick one interval after start().
 */
package net.mivorio.dev260045.app406724;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread until stopped. */
public class Blinker {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The tick runs before this check, so a tick that calls stop() ends the loop; removing
            // first keeps at most one post pending.
            if (running) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
