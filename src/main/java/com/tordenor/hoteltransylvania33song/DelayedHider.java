/*
 * Repeats an action on the creating thread's Looper every 500 ms for as long as the running flag
 * stays set.
 */
package com.tordenor.hoteltransylvania33song;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. The owner posts runnable once and sets
 * running; clearing running, or removing runnable from the handler, ends the repeats.
 */
final class DelayedHider {

    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    DelayedHider(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked before acting, so clearing running stops both this run and every later
                // repost.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
