// Stand-in for com.badoo.mobile:android-weak-handler: posts to the creating thread's Looper.
package com.badoo.mobile.util;

import android.os.Handler;

/**
 * Runnables go straight to a plain Handler, which holds them strongly, unlike the library, which
 * wraps them in weak references.
 */
public class WeakHandler {
    private final Handler mHandler = new Handler();

    public final boolean post(Runnable r) {
        return mHandler.post(r);
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public final void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }
}
