/*
 * Static helpers that parse date strings to epoch milliseconds and split a duration into whole
 * hours and minutes. They also label a date relative to now as today, tomorrow, the day after, a
 * weekday, or a month and day. formatRelativeDate measures day boundaries with
 * millisUntilEndOfDay, which it calls with the current time.
 */
package com.vivo.effectengine;

import android.content.Context;

import util.EffectEngineLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class FormatUtils {
    /**
     * Builds a new SimpleDateFormat in the default locale on each call. Any parse failure,
     * including one from a null dateString, is logged and returns 0.
     */
    public static long parseDate(String format, String dateString) {
        DateFormat df = new SimpleDateFormat(format, Locale.getDefault());
        try {
            return df.parse(dateString).getTime();
        } catch (Exception ex) {
            EffectEngineLog.logError("FormatUtils", "dateString:" + dateString + ", ex:" + ex.getMessage());
            return 0L;
        }
    }

    /**
     * Seconds are truncated and leftover seconds are dropped. 5,400,000 ms is 5400 s, which gives
     * 1 hour with 1800 s left, so 30 minutes and {1, 30}. 59,999 ms gives {0, 0}. The context is
     * only checked for null.
     */
    public static int[] splitDuration(long duration, Context context) {
        if (context == null || duration <= 0) {
            return new int[]{0, 0};
        }
        long second = duration / 1000;
        long minute = 0;
        long hour = 0;
        if (second >= 3600) {
            hour = second / 3600;
            second %= 3600;
        }
        if (second >= 60) {
            minute = second / 60;
        }
        int[] newDuration = {0, 0};
        if (hour > 0 && minute > 0) {
            newDuration[0] = (int) hour;
            newDuration[1] = (int) minute;
        } else if (hour > 0) {
            newDuration[0] = (int) hour;
        } else if (minute > 0) {
            newDuration[1] = (int) minute;
        }
        return newDuration;
    }

    /**
     * Let left be the time to the end of today. A date less than left ahead is today; one in
     * [left, left + 1 day) ahead is tomorrow; the next day is the day after tomorrow. Any other
     * date, including now and past ones, is formatted with the weekday skeleton "E", or with
     * "MMMd" when more than left + 7 days ahead. At 23:00, a date 2 hours ahead is past left
     * (about 1 hour), so it shows as tomorrow.
     */
    public static String formatRelativeDate(long date, Context context) {
        Date d = new Date();
        d.setTime(date);
        long today = System.currentTimeMillis();
        long oneDay = 86400000L;
        long leftTimeInThisDay = millisUntilEndOfDay(today);
        int dateTodayStrResId;
        if (date > today && date - today < leftTimeInThisDay) {
            dateTodayStrResId = R.string.date_today;
        } else {
            long diff = date - today;
            if (diff >= leftTimeInThisDay && diff < leftTimeInThisDay + oneDay) {
                dateTodayStrResId = R.string.date_tomorrow;
            } else {
                if (diff < oneDay + leftTimeInThisDay || diff >= (oneDay * 2) + leftTimeInThisDay) {
                    String format = diff > leftTimeInThisDay + (oneDay * 7) ? "MMMd" : "E";
                    android.icu.text.DateFormat sdf = android.icu.text.DateFormat.getInstanceForSkeleton(format, Locale.getDefault());
                    return sdf.format(d);
                }
                dateTodayStrResId = R.string.date_after_tomorrow;
            }
        }
        return context.getString(dateTodayStrResId);
    }

    /**
     * The calendar starts from the current time, so the result is only meaningful when
     * currentMillis is now. It is clamped to 0.
     */
    private static long millisUntilEndOfDay(long currentMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 998);
        long endMillis = calendar.getTimeInMillis();
        long diff = endMillis - currentMillis;
        if (diff <= 0) {
            return 0L;
        }
        return diff;
    }
}
