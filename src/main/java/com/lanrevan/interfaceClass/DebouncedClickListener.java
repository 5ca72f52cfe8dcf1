package com.lanrevan.interfaceClass;

import android.view.View;

/**
 * A click listener that passes on only taps that come more than INTERVAL_MS after the last one it
 * passed on; clearing lastClickTime lets the next tap through.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 1000;
    public long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // Strictly more than 1000 ms, so a tap exactly 1000 ms later is dropped. lastClickTime
        // starts at 0, so the first tap passes.
        if (now - lastClickTime > INTERVAL_MS) {
            // Only taps that pass move the window; dropped taps do not extend it.
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
