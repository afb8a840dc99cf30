/*
 * Converts between solar dates and lunar dates, with a leap month in some years, using a packed
 * per-year table and a pair of boundaries that subclasses supply. Solar dates go through VivoTime
 * Julian days and become a day offset from the minimum boundary. solarToLunar removes whole lunar
 * years and then whole months from that offset. lunarToJulianDay adds up the same year and month
 * lengths in reverse. LunarDate then walks forward one day at a time using the same month-length
 * helpers, so all of these methods depend on the same table layout.
 */
package com.evmerel.calendar.sdk.impl.calendars;

import com.evmerel.calendar.sdk.VivoTime;

import util.EffectEngineLog;

public abstract class Lunar {
    /**
     * Non-static, so nextDay reads month lengths from the enclosing calendar; its fields must be
     * filled consistently, as solarToLunar does, because nextDay trusts leapMonth and
     * maxDaysOfMonth rather than rereading them.
     */
    public class LunarDate {
        public int year = 0;
        public int month = 0;
        public int day = 0;
        public int maxDaysOfMonth = 0;
        public int leapMonth = 0;
        public boolean isLeapMonth = false;

        /**
         * Rolls over on the last day of a month. A leap month comes right after the regular month
         * with the same number, so with leapMonth 4 the order is 4, leap 4, 5.
         */
        public void nextDay() {
            int currentDay = this.day;
            if (currentDay < this.maxDaysOfMonth) {
                this.day = currentDay + 1;
                return;
            }
            this.day = 1;
            boolean wasLeapMonth = this.isLeapMonth;
            // Entering the leap month keeps the month number and only flips the flag. Leaving the
            // leap month falls through to the normal month increment below.
            if (!wasLeapMonth && this.leapMonth == this.month) {
                this.isLeapMonth = true;
                this.maxDaysOfMonth = Lunar.this.getLeapMonthDays(this.year);
                return;
            }
            this.isLeapMonth = false;
            int currentMonth = this.month;
            // At year end, leapMonth is refreshed from the table for the new year, since the old
            // value belongs to the previous year.
            if (12 == currentMonth) {
                this.month = 1;
                int nextYear = this.year + 1;
                this.year = nextYear;
                this.leapMonth = Lunar.this.getLeapMonth(nextYear);
                this.maxDaysOfMonth = Lunar.this.getMonthDays(this.year, this.month);
                return;
            }
            int nextMonth = currentMonth + 1;
            this.month = nextMonth;
            this.maxDaysOfMonth = Lunar.this.getMonthDays(this.year, nextMonth);
        }

        @Override
        public String toString() {
            return " year:" + this.year + " month:" + this.month + " day:" + this.day + " maxDaysOfMonth:" + this.maxDaysOfMonth + " leapMonth:" + this.leapMonth + " isLeapMonth:" + this.isLeapMonth;
        }
    }

    /**
     * Pairs one lunar date with its solar date and Julian day. Keys are year*10000 + month*100 +
     * day, so 2024-03-15 gives 20240315 and plain int comparison follows date order.
     */
    static class LunarInfoBoundary {
        final int baseJulianDay;
        final int day;
        final int lunarDateKey;
        final int month;
        final int solarDateKey;
        final int solarDay;
        final int solarMonth;
        final int solarYear;
        final int year;

        LunarInfoBoundary(int year, int month, int day, int lunarDateKey, int solarYear, int solarMonth, int solarDay, int solarDateKey, int julianDay) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.lunarDateKey = lunarDateKey;
            this.solarYear = solarYear;
            this.solarMonth = solarMonth;
            this.solarDay = solarDay;
            this.solarDateKey = solarDateKey;
            this.baseJulianDay = julianDay;
        }
    }

    /**
     * The offset is the number of days since the minimum boundary's Julian day. It is negative
     * before that boundary.
     */
    private int toJulianOffset(int year, int month, int day) {
        return VivoTime.getJulianDay(year, month, day) - getMinBoundary().baseJulianDay;
    }

    /*
     * One entry per lunar year: bits 0-3 hold the leap month (0 if none), bits 15 down to 4
     * mark months 1 to 12 as 30 days long, bit 16 marks the leap month as 30 days long.
     */
    abstract long[] getYearInfoTable();

    abstract LunarInfoBoundary getMaxBoundary();

    abstract LunarInfoBoundary getMinBoundary();

    boolean isLunarOutOfRange(int year, int month, int day) {
        // The leap flag is not part of the key, so a leap month is checked by its month number
        // only.
        int lunarDateKey = (year * 10000) + (month * 100) + day;
        if (lunarDateKey >= getMinBoundary().lunarDateKey && lunarDateKey <= getMaxBoundary().lunarDateKey) {
            return false;
        }
        EffectEngineLog.logError("Lunar", "lunar out of range! " + lunarDateKey);
        return true;
    }

    boolean isSolarOutOfRange(int year, int month, int day) {
        int solarDateKey = (year * 10000) + (month * 100) + day;
        if (solarDateKey >= getMinBoundary().solarDateKey && solarDateKey <= getMaxBoundary().solarDateKey) {
            return false;
        }
        EffectEngineLog.logError("Lunar", "solar out of range! " + solarDateKey);
        return true;
    }

    int getYearDays(int year) {
        int yearDays = 348;
        // The mask walks down from bit 15 to bit 4, which is 12 bits, one per regular month. Each
        // set bit adds one day to the 12*29 = 348 base.
        for (int i = 32768; i > 8; i >>= 1) {
            if ((getYearInfoTable()[year - getMinBoundary().year] & i) != 0) {
                yearDays++;
            }
        }
        return yearDays + getLeapMonthDays(year);
    }

    /**
     * Returns 0 when the year has no leap month. Otherwise bit 16 chooses between 30 and 29 days.
     */
    int getLeapMonthDays(int year) {
        if (getLeapMonth(year) != 0) {
            return (getYearInfoTable()[year - getMinBoundary().year] & 65536) != 0 ? 30 : 29;
        }
        return 0;
    }

    /**
     * The table is indexed by year minus the minimum boundary year, so every helper here needs a
     * year inside the boundary range.
     */
    int getLeapMonth(int year) {
        return (int) (getYearInfoTable()[year - getMinBoundary().year] & 15);
    }

    int getMonthDays(int year, int month) {
        // 65536 >> month maps month 1 to bit 15 and month 12 to bit 4, the same bits that
        // getYearDays counts.
        return ((getYearInfoTable()[year - getMinBoundary().year] & (65536 >> month)) != 0 ? 1 : 0) == 0 ? 29 : 30;
    }

    /**
     * Returns -1 for a date outside the boundaries. A leap flag is ignored unless that year's leap
     * month really is the given month.
     */
    public int lunarToJulianDay(int year, int month, int day, boolean isLeapMonth) {
        if (isLunarOutOfRange(year, month, day)) {
            return -1;
        }
        int i = getMinBoundary().year;
        int leapOffset = 0;
        // day - 1 makes the first day of the minimum year land exactly on baseJulianDay.
        int yearOffset = day - 1;
        while (i < year) {
            yearOffset += getYearDays(i);
            i++;
        }
        int leapMonth = getLeapMonth(year);
        if (!isLeapMonth || leapMonth != month) {
            isLeapMonth = false;
        }
        int monthOffset = yearOffset;
        // A leap month that falls before the target month is added right after its regular twin.
        // With leapMonth 4 and month 6, the sum covers months 1 to 5 plus leap 4.
        for (int m = 1; m < month; m++) {
            monthOffset += getMonthDays(year, m);
            if (leapMonth == m) {
                monthOffset += getLeapMonthDays(year);
            }
        }
        // A leap month follows its regular namesake, so that regular month's length is added to
        // reach it.
        if (isLeapMonth) {
            leapOffset = getMonthDays(year, month);
        }
        return leapOffset + monthOffset + getMinBoundary().baseJulianDay;
    }

    /**
     * Returns null outside the solar range. maxDaysOfMonth and leapMonth are filled in so that
     * nextDay can continue from the result.
     */
    public LunarDate solarToLunar(int year, int month, int day) {
        if (isSolarOutOfRange(year, month, day)) {
            return null;
        }
        LunarDate lunarDate = new LunarDate();
        int offset = toJulianOffset(year, month, day);
        lunarDate.year = getMinBoundary().year;
        while (lunarDate.year <= getMaxBoundary().year) {
            int yearDay = getYearDays(lunarDate.year);
            if (offset < yearDay) {
                break;
            }
            offset -= yearDay;
            lunarDate.year++;
        }
        lunarDate.leapMonth = getLeapMonth(lunarDate.year);
        lunarDate.month = 1;
        lunarDate.isLeapMonth = false;
        while (lunarDate.month <= 12) {
            // With leapMonth 4, after regular month 4 the counter reaches 5 and the else branch
            // runs the leap month as month 4. If the offset passes it, month returns to 5 with
            // isLeapMonth true, so the next pass takes the regular branch and clears the flag.
            if (lunarDate.leapMonth <= 0 || lunarDate.month != lunarDate.leapMonth + 1 || lunarDate.isLeapMonth) {
                int monthDays = getMonthDays(lunarDate.year, lunarDate.month);
                lunarDate.maxDaysOfMonth = monthDays;
                lunarDate.isLeapMonth = false;
                if (offset < monthDays) {
                    break;
                }
                offset -= monthDays;
                lunarDate.month++;
            } else {
                int leapMonthDays = getLeapMonthDays(lunarDate.year);
                lunarDate.maxDaysOfMonth = leapMonthDays;
                lunarDate.month = lunarDate.leapMonth;
                lunarDate.isLeapMonth = true;
                if (offset < leapMonthDays) {
                    break;
                }
                offset -= leapMonthDays;
                lunarDate.month++;
            }
        }
        // The offset left over is a zero-based day within the month that was found.
        lunarDate.day = offset + 1;
        return lunarDate;
    }

    /**
     * VivoTime months are zero-based here, so 1 is added to match the 1-based months used by the
     * range keys and the Julian day lookup.
     */
    public LunarDate getLunarDate(VivoTime vivoTime) {
        return solarToLunar(vivoTime.getYear(), vivoTime.getMonth() + 1, vivoTime.getMonthDay());
    }
}
