package com.evmerel.calendar.sdk.impl.calendars;

import android.content.Context;
import android.icu.text.DateFormatSymbols;
import android.icu.text.NumberFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.ChineseCalendar;
import android.icu.util.ULocale;
import android.util.MonthDisplayHelper;

import com.evmerel.calendar.sdk.VivoTime;
import com.evmerel.calendar.sdk.impl.festival.LocalFestivalInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The Chinese lunar calendar from lunar 1900-1-1 to the end of lunar 2100 (solar 1900-01-31 to
 * 2101-01-28). The year table is built from ICU's ChineseCalendar, and the names come from ICU's
 * Chinese calendar symbols in the context's locale when it is Chinese, else in simplified Chinese.
 */
public class ChineseLunar extends Lunar {
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;
    /**
     * ICU's extended year of the Chinese calendar minus the Gregorian year the lunar year starts in.
     */
    private static final int EXTENDED_YEAR_OFFSET = 2637;

    /**
     * Solar terms in steps of 15 degrees of the sun's longitude, from 0 degrees (spring equinox).
     */
    private static final String[] SOLAR_TERMS = {"春分", "清明", "谷雨", "立夏", "小满", "芒种",
            "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪",
            "冬至", "小寒", "大寒", "立春", "雨水", "惊蛰"};
    private static final String[] SOLAR_TERMS_TRADITIONAL = {"春分", "清明", "穀雨", "立夏", "小滿", "芒種",
            "夏至", "小暑", "大暑", "立秋", "處暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪",
            "冬至", "小寒", "大寒", "立春", "雨水", "驚蟄"};

    private static long[] yearInfoTable;
    private static LunarInfoBoundary minBoundary;
    private static LunarInfoBoundary maxBoundary;

    private final Context context;
    private String[] yearNames;
    private String[] zodiacNames;
    private String[] dayNames;
    private String[] solarTerms;
    private SimpleDateFormat monthFormat;

    public ChineseLunar(Context context) {
        this.context = context;
        buildYearInfoTable();
        loadNames();
    }

    /**
     * Walks ICU's Chinese calendar month by month over the supported years. A month has 30 days
     * when its 30th day exists.
     */
    private static synchronized void buildYearInfoTable() {
        if (yearInfoTable != null) {
            return;
        }
        long[] table = new long[MAX_YEAR - MIN_YEAR + 1];
        ChineseCalendar calendar = new ChineseCalendar();
        calendar.clear();
        calendar.set(ChineseCalendar.EXTENDED_YEAR, MIN_YEAR + EXTENDED_YEAR_OFFSET);
        calendar.set(ChineseCalendar.MONTH, 0);
        calendar.set(ChineseCalendar.DAY_OF_MONTH, 1);
        int firstDay = calendar.get(ChineseCalendar.JULIAN_DAY);
        int julianDay = firstDay;
        int lastMonth = 0;
        int lastMonthDays = 0;
        while (true) {
            calendar.clear();
            calendar.set(ChineseCalendar.JULIAN_DAY, julianDay);
            int year = calendar.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET;
            if (year > MAX_YEAR) {
                break;
            }
            int month = calendar.get(ChineseCalendar.MONTH) + 1;
            boolean isLeapMonth = calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
            calendar.clear();
            calendar.set(ChineseCalendar.JULIAN_DAY, julianDay + 29);
            int days = calendar.get(ChineseCalendar.DAY_OF_MONTH) == 30 ? 30 : 29;
            // Layout described in Lunar: leap month in bits 0-3, long months in bits 15-4, long leap
            // month in bit 16.
            if (isLeapMonth) {
                table[year - MIN_YEAR] |= month | (days == 30 ? 0x10000 : 0);
            } else if (days == 30) {
                table[year - MIN_YEAR] |= 0x10000 >> month;
            }
            lastMonth = month;
            lastMonthDays = days;
            julianDay += days;
        }
        minBoundary = boundary(MIN_YEAR, 1, 1, firstDay);
        maxBoundary = boundary(MAX_YEAR, lastMonth, lastMonthDays, julianDay - 1);
        yearInfoTable = table;
    }

    private static LunarInfoBoundary boundary(int year, int month, int day, int julianDay) {
        VivoTime time = new VivoTime();
        time.setJulianDay(julianDay);
        int solarMonth = time.getMonth() + 1;
        return new LunarInfoBoundary(year, month, day, year * 10000 + month * 100 + day,
                time.getYear(), solarMonth, time.getMonthDay(),
                time.getYear() * 10000 + solarMonth * 100 + time.getMonthDay(), julianDay);
    }

    private void loadNames() {
        Locale locale = context.getResources().getConfiguration().locale;
        ULocale uLocale = "zh".equals(locale.getLanguage()) ? ULocale.forLocale(locale) : ULocale.SIMPLIFIED_CHINESE;
        DateFormatSymbols symbols = new DateFormatSymbols(ChineseCalendar.class, uLocale);
        yearNames = symbols.getYearNames(DateFormatSymbols.FORMAT, DateFormatSymbols.ABBREVIATED);
        zodiacNames = symbols.getZodiacNames(DateFormatSymbols.FORMAT, DateFormatSymbols.ABBREVIATED);
        // Month names are formatted from the date, which also gives the leap month form.
        monthFormat = new SimpleDateFormat("MMMM", uLocale.setKeywordValue("calendar", "chinese"));
        NumberFormat dayFormat = NumberFormat.getInstance(uLocale.setKeywordValue("numbers", "hanidays"));
        dayNames = new String[30];
        for (int i = 0; i < dayNames.length; i++) {
            dayNames[i] = dayFormat.format(i + 1);
        }
        solarTerms = "Hant".equals(ULocale.addLikelySubtags(uLocale).getScript()) ? SOLAR_TERMS_TRADITIONAL : SOLAR_TERMS;
    }

    public void onLocaleChanged() {
        loadNames();
    }

    @Override
    long[] getYearInfoTable() {
        return yearInfoTable;
    }

    @Override
    LunarInfoBoundary getMaxBoundary() {
        return maxBoundary;
    }

    @Override
    LunarInfoBoundary getMinBoundary() {
        return minBoundary;
    }

    private String getMonthName(int julianDay) {
        VivoTime time = new VivoTime();
        time.setJulianDay(julianDay);
        return monthFormat.format(new Date(time.getTimeInMillis()));
    }

    /**
     * Month is 0-based. Flag 0x10 gives the short form of a month grid: the month name on the
     * first day of a lunar month, else the day name. Otherwise month and day (0x2), e.g. "正月初一".
     * Solar terms (0x80) are added by the caller. "" outside the supported range.
     */
    public String formatDate(int year, int month, int day, int flags) {
        LunarDate lunarDate = solarToLunar(year, month + 1, day);
        if (lunarDate == null) {
            return "";
        }
        String dayName = dayNames[lunarDate.day - 1];
        if ((flags & 0x10) != 0 && lunarDate.day != 1) {
            return dayName;
        }
        String monthName = getMonthName(VivoTime.getJulianDay(year, month + 1, day));
        return (flags & 0x10) != 0 ? monthName : monthName + dayName;
    }

    /**
     * Lunar year, month and day as text, e.g. "2024年正月初一"; splitMonth puts a space between
     * month and day.
     */
    public String formatChineseDate(LunarDate lunarDate, boolean splitMonth) {
        if (lunarDate == null) {
            return "";
        }
        int julianDay = lunarToJulianDay(lunarDate.year, lunarDate.month, lunarDate.day, lunarDate.isLeapMonth);
        return lunarDate.year + "年" + getMonthName(julianDay) + (splitMonth ? " " : "") + dayNames[lunarDate.day - 1];
    }

    /**
     * Julian day of a text made by formatChineseDate, or -1.
     */
    public int parseChineseDate(String chineseDate) {
        String text = chineseDate.replace(" ", "");
        int index = text.indexOf('年');
        if (index <= 0) {
            return -1;
        }
        int year;
        try {
            year = Integer.parseInt(text.substring(0, index));
        } catch (NumberFormatException e) {
            return -1;
        }
        int julianDay = lunarToJulianDay(year, 1, 1, false);
        if (julianDay < 0) {
            return -1;
        }
        // Looks through the days of that lunar year for the same text.
        VivoTime time = new VivoTime();
        for (int end = julianDay + getYearDays(year); julianDay < end; julianDay++) {
            time.setJulianDay(julianDay);
            if (text.equals(formatChineseDate(getLunarDate(time), false))) {
                return julianDay;
            }
        }
        return -1;
    }

    /**
     * Cyclic name of the lunar year holding the date (month 1-based), e.g. "甲辰".
     */
    public String getYearShort(int year, int month, int day) {
        LunarDate lunarDate = solarToLunar(year, month, day);
        return lunarDate == null ? "" : yearNames[(lunarDate.year - 4) % 60];
    }

    /**
     * E.g. "甲辰年".
     */
    public String getYearLong(int year, int month, int day) {
        String yearShort = getYearShort(year, month, day);
        return yearShort.isEmpty() ? "" : yearShort + "年";
    }

    /**
     * Zodiac animal of the lunar year holding the date (month 1-based), e.g. "龙".
     */
    public String getYearAnimal(int year, int month, int day) {
        LunarDate lunarDate = solarToLunar(year, month, day);
        return lunarDate == null ? "" : zodiacNames[(lunarDate.year - 4) % 12];
    }

    /**
     * Name of the solar term falling on the date (month 1-based), else "". Days run from midnight
     * China time (UTC+8). No caller passes true for the last argument, which is not read.
     */
    public String getSolarTerm(int year, int month, int day, boolean unused) {
        double start = VivoTime.getJulianDay(year, month, day) - 0.5 - 8 / 24.0;
        int from = (int) Math.floor(getSunLongitude(start) / 15);
        int to = (int) Math.floor(getSunLongitude(start + 1) / 15);
        return from == to ? "" : solarTerms[to];
    }

    /**
     * Apparent longitude of the sun in degrees at a Julian date, by the low precision formula of
     * Meeus, Astronomical Algorithms, chapter 25 (about 0.01 degrees).
     */
    private static double getSunLongitude(double julianDate) {
        double t = (julianDate - 2451545.0) / 36525;
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double longitude = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
        longitude %= 360;
        return longitude < 0 ? longitude + 360 : longitude;
    }

    /**
     * Text under a date in a month grid: the solar term, else the month name on the first day of
     * a lunar month, else the day name.
     */
    private String getSecondLine(VivoTime time) {
        int year = time.getYear();
        int month = time.getMonth();
        int day = time.getMonthDay();
        String term = getSolarTerm(year, month + 1, day, false);
        return term.isEmpty() ? formatDate(year, month, day, 0x10) : term;
    }

    /**
     * Fills the 6 x 7 cells of the helper's month; cells outside it show days of the months
     * before and after.
     */
    public void fillMonthSecondLine(MonthDisplayHelper helper, String[][] emphasis) {
        VivoTime time = new VivoTime();
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 7; column++) {
                int month = helper.getMonth();
                if (!helper.isWithinCurrentMonth(row, column)) {
                    month += row < 2 ? -1 : 1;
                }
                time.set(helper.getDayAt(row, column), month, helper.getYear());
                emphasis[row][column] = getSecondLine(time);
            }
        }
    }

    /**
     * Text under each day from startJulianDay to endJulianDay, keyed by Julian day: the lunar
     * second line when needLunar, else "".
     */
    public HashMap<Integer, String> buildDayInfo(int startJulianDay, int endJulianDay, boolean needLunar, VivoTime time) {
        HashMap<Integer, String> dayInfo = new HashMap<>();
        for (int julianDay = startJulianDay; julianDay <= endJulianDay; julianDay++) {
            time.setJulianDay(julianDay);
            dayInfo.put(julianDay, needLunar ? getSecondLine(time) : "");
        }
        return dayInfo;
    }

    /**
     * As buildDayInfo, with a festival's name in place of the text of its day. FestivalManger
     * keeps the festival's day (startJulianDay) in dateEnd. Of several festivals on one day the
     * first one listed wins.
     */
    public HashMap<Integer, String> buildDayInfoWithFestivals(int startJulianDay, int endJulianDay, boolean needLunar,
                                                              List<LocalFestivalInfo> festivals) {
        HashMap<Integer, String> dayInfo = buildDayInfo(startJulianDay, endJulianDay, needLunar, new VivoTime());
        for (int i = festivals.size() - 1; i >= 0; i--) {
            LocalFestivalInfo festival = festivals.get(i);
            if (dayInfo.containsKey(festival.getDateEnd())) {
                dayInfo.put(festival.getDateEnd(), festival.getName());
            }
        }
        return dayInfo;
    }
}
