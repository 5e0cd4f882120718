/*
 * Formats millisecond or second durations as clock strings.
 */
package com.belsavia.exigolib.util;

public class TimeUtil {
    /**
     * Splits into hours, minutes and seconds; hours appear only when non-zero, e.g. 3725000 gives
     * "1:02:05" and 65000 gives "1:05".
     */
    public static String timeToString(long time) {
        long totalSeconds = time / 1000;
        long s = totalSeconds % 60;
        long totalMinutes = totalSeconds / 60;
        long m = totalMinutes % 60;
        long h = totalMinutes / 60;
        String elapsedString = "";
        if (h > 0) {
            elapsedString = elapsedString + String.format("%d:", h);
            return elapsedString + String.format("%02d:%02d", m, s);
        }
        return elapsedString + String.format("%d:%02d", m, s);
    }

    /**
     * Returns the input unchanged when it is null or not a valid long.
     */
    public static String timeToString(String time) {
        try {
            if (time != null) {
                return timeToString(Long.parseLong(time));
            }
            return time;
        } catch (Exception e) {
            return time;
        }
    }

    /**
     * Converts seconds to milliseconds, e.g. 90 gives "1:30".
     */
    public static String secondsToString(long time) {
        return timeToString(1000 * time);
    }

    public static String secondsToString(String time) {
        try {
            if (time != null) {
                return timeToString(Long.parseLong(time) * 1000);
            }
            return time;
        } catch (Exception e) {
            return time;
        }
    }
}
