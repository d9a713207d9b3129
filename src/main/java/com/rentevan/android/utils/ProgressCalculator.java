/*
 * Converts between playback positions in milliseconds, percentages and clock-style text, working
 * in whole seconds so that parts of a second are dropped.
 */
package com.rentevan.android.utils;

public class ProgressCalculator {

    /**
     * durationMilli is integer-divided by 1000, and the result is cut to an int before
     * multiplying. For example, 50 and 30000 give 15000, and 25 and 10000 give 2.5, which becomes
     * 2000.
     */
    public int scaleByPercent(int percent, int durationMilli) {
        int seconds = durationMilli / 1000;
        double scale = (double) percent / 100.0 * seconds;
        return (int) scale * 1000;
    }

    /**
     * Both values are cut to whole seconds first, so 45500 of 180000 becomes 45 of 180, which
     * gives 25. A total under 1000 makes the divisor zero, and the double result is then NaN or
     * Infinity, which intValue turns into 0 or Integer.MAX_VALUE.
     */
    public int percentOf(long currentDurationMilli, long totalDurationMilli) {
        Double percentage = 0.0;
        int currentDurationSec = (int) (currentDurationMilli / 1000);
        int totalDurationSec = (int) (totalDurationMilli / 1000);

        double currentPercentage = currentDurationSec;
        double totalPercentage = totalDurationSec;
        percentage = ((currentPercentage / totalPercentage) * 100);
        return percentage.intValue();
    }

    /**
     * Hours appear only when nonzero and minutes are not padded, so 65000 gives 1:05 and 3725000
     * gives 1:2:05.
     */
    public String formatDuration(long milliseconds) {
        String finalDuration = "";

        int seconds = (int) (milliseconds / 1000) % 60;
        int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
        int hours = (int) (milliseconds / (1000 * 60 * 60));

        String hoursString = hours > 0 ? hours + ":" : "";
        String minutesString = minutes + ":";
        String secondsString = seconds < 10 ? (0 + "" + seconds) : (seconds + "");

        finalDuration += hoursString + minutesString + secondsString;
        return finalDuration;
    }

}
