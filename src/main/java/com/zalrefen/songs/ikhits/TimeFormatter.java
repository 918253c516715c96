package com.zalrefen.songs.ikhits;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as "m:ss".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative times show as 0:00. Minutes never roll over into hours, e.g. 3725000 gives
        // 62:05.
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
