/*
 * Turns a millisecond count into the text shown by the time labels.
 */
package com.norteto.ceramah.ustad;

import java.util.Locale;

/**
 * Formats a playback position for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss" (minutes are not wrapped into hours); 0 gives "0:00". */
    public static String format(int ms) {
        // Negative input clamps to 0 and the division truncates: 65999 ms gives 65 s, printed as
        // "1:05".
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
