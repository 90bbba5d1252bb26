package com.garvevik.chewing;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a position in milliseconds as "m:ss"; minutes are not wrapped into hours
     * (65000 gives "1:05", 3725000 gives "62:05"). Negative values give "0:00".
     */
    public static String format(final int ms) {
        // Integer division truncates, so 1999 ms shows as "0:01". Locale.US keeps the digits
        // ASCII.
        final int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
