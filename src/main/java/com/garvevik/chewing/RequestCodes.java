package com.garvevik.chewing;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

    /**
     * Starts from the time since boot, so a restarted process does not hand out the codes of
     * PendingIntents an earlier process left with the system (these live until reboot).
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private RequestCodes() {
    }

    /**
     * A fresh request code each call, so PendingIntents made with flags 0 do not replace each
     * other.
     */
    public static int next() {
        // Atomic, so callers on different threads never get the same code. The int start wraps
        // negative after about 24.8 days of uptime (2^31 ms).
        return lastCode.incrementAndGet();
    }
}
