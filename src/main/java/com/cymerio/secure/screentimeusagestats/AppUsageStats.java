package com.cymerio.secure.screentimeusagestats;

/**
 * One app's foreground time in a TimeStatsHelper period.
 */
public class AppUsageStats {
    public final String pkgName;
    long totalTime;

    AppUsageStats(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * Milliseconds in the foreground.
     */
    public long getAppTotalTime() {
        return totalTime;
    }
}
