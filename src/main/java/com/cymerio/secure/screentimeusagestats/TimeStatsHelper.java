package com.cymerio.secure.screentimeusagestats;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import logging.StackTraceUtil;

/**
 * Foreground time per app over a period, from the platform's usage events (needs usage access,
 * otherwise no events and so no time come back). The period starts at local midnight type days
 * ago and ends now; TYPE_TODAY is today so far.
 */
public class TimeStatsHelper {
    private static final String TAG = "TimeStatsHelper";
    public static final int TYPE_TODAY = 0;

    private final Context mContext;
    private final int mType;

    public TimeStatsHelper(Context context, int type) {
        this.mContext = context;
        this.mType = type;
    }

    public long getStartTime() {
        return TimeManagerUtils.getStartTimeForLastDay(mType);
    }

    /**
     * Sum of all apps' foreground time in the period, in milliseconds.
     */
    public long getTotalUsedTime() {
        long total = 0;
        for (AppUsageStats stats : getAppUsageStats().values()) {
            total += stats.getAppTotalTime();
        }
        return total;
    }

    /**
     * Keyed by package name. An app is in the foreground while any of its activities is resumed;
     * one already in front when the period starts counts from the start, one still in front counts
     * until now.
     */
    public Map<String, AppUsageStats> getAppUsageStats() {
        Map<String, AppUsageStats> result = new HashMap<>();
        long begin = getStartTime();
        long end = System.currentTimeMillis();
        UsageStatsManager manager = mContext == null ? null
                : (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null) {
            return result;
        }
        Map<String, Set<String>> resumed = new HashMap<>();
        Map<String, Long> foregroundSince = new HashMap<>();
        try {
            UsageEvents events = manager.queryEvents(begin, end);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                String pkg = event.getPackageName();
                int type = event.getEventType();
                if (pkg == null) {
                    continue;
                }
                AppUsageStats stats = result.get(pkg);
                if (stats == null) {
                    stats = new AppUsageStats(pkg);
                    result.put(pkg, stats);
                }
                Set<String> activities = resumed.get(pkg);
                if (activities == null) {
                    activities = new HashSet<>();
                    resumed.put(pkg, activities);
                }
                if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                    if (activities.isEmpty()) {
                        foregroundSince.put(pkg, event.getTimeStamp());
                    }
                    activities.add(event.getClassName());
                } else if (type == UsageEvents.Event.ACTIVITY_PAUSED || type == UsageEvents.Event.ACTIVITY_STOPPED) {
                    if (!foregroundSince.containsKey(pkg)) {
                        // The app's first activity event ends a stay that began before the period.
                        stats.totalTime += event.getTimeStamp() - begin;
                        foregroundSince.put(pkg, event.getTimeStamp());
                    } else if (activities.remove(event.getClassName()) && activities.isEmpty()) {
                        stats.totalTime += event.getTimeStamp() - foregroundSince.get(pkg);
                    }
                }
            }
        } catch (Exception e) {
            StackTraceUtil.logException(TAG, "queryEvents failed", e);
        }
        for (Map.Entry<String, Set<String>> entry : resumed.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                result.get(entry.getKey()).totalTime += end - foregroundSince.get(entry.getKey());
            }
        }
        return result;
    }
}
