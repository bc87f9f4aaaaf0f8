/*
 * Formats a millisecond count as a clock-style duration for display.
 */
package com.fenvarix.afassi3;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        // A negative input counts as 0. For example, 3723000 ms is 3723 s, which gives 1 hour, 2
        // minutes and 3 seconds, so "1:02:03".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
