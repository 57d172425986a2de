/*
 * Formats a millisecond count as a clock string, dropping the sub-second part.
 */
package com.lanmerix.pop.rock;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes within the hour: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds,
        // giving "1:02:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
