package com.evmerel.calendar.sdk;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A local date and time. Months are 0-based as in java.util.Calendar, and Julian day numbers
 * follow the calendar providers: 2440588 is 1970-01-01.
 */
public class VivoTime {
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private final Calendar calendar = new GregorianCalendar();

    /**
     * Starts at the current time.
     */
    public VivoTime() {
    }

    /**
     * Julian day number of a Gregorian date; month is 1-based here.
     */
    public static int getJulianDay(int year, int month, int day) {
        int a = (month - 14) / 12;
        return (1461 * (year + 4800 + a)) / 4 + (367 * (month - 2 - 12 * a)) / 12
                - (3 * ((year + 4900 + a) / 100)) / 4 + day - 32075;
    }

    /**
     * Sets the date at local midnight; month is 0-based.
     */
    public void set(int monthDay, int month, int year) {
        calendar.clear();
        calendar.set(year, month, monthDay);
    }

    /**
     * Sets local midnight of the given Julian day.
     */
    public void setJulianDay(int julianDay) {
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1 + julianDay - EPOCH_JULIAN_DAY);
    }

    public void setTimeInMillis(long millis) {
        calendar.setTimeInMillis(millis);
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getMonthDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public boolean after(VivoTime that) {
        return getTimeInMillis() > that.getTimeInMillis();
    }
}
