/*
 * Declares the calendar SDK's operations: converting between solar and lunar dates, formatting
 * lunar dates, naming lunar years, and looking up solar terms, festivals, holidays and the text
 * under each day of a month grid. Methods that take a listener report their result through it.
 */
package com.evmerel.calendar.sdk;

import android.util.MonthDisplayHelper;

import com.evmerel.calendar.sdk.callbacks.OnDataLoadFinishListener;
import com.evmerel.calendar.sdk.callbacks.OnFestivalGotListener;
import com.evmerel.calendar.sdk.callbacks.OnFormatResultListener;
import com.evmerel.calendar.sdk.callbacks.OnHolidayGotListener;
import com.evmerel.calendar.sdk.models.FestivalParams;
import com.evmerel.calendar.sdk.models.HolidayInfo;
import com.evmerel.calendar.sdk.models.HolidayParams;
import com.evmerel.calendar.sdk.models.LunarDateInfo;

/**
 * The calendar SDK: lunar dates, solar terms, festivals and holidays. Months of year/month/day
 * arguments are 0-based. Get it from CalendarManager.getSDKInstance.
 */
public interface ICalendarSDK {
    void clearHolidays();

    String formatLunarDate(int year, int month, int day, int chineseDateNameFlags);

    /**
     * Unlike formatLunarDate, this form also takes a listener, which receives the formatted text.
     */
    String formatLunarDateWithFestival(int year, int month, int day, int chineseDateNameFlags, OnFormatResultListener listener);

    int[] getBEDate(VivoTime vivoTime);

    String[] getCalendarFestival(int year, int month, int day, int flags, OnFestivalGotListener listener);

    String getCalendarFestivalUnderDate(int year, int month, int day, OnFestivalGotListener listener);

    int getDefaultWeekStart();

    /**
     * Both festival lookups report through the listener: code 0 with a possibly empty list, -1 on
     * failure, or 3 with a null list.
     */
    void getFestivalFromLocal(FestivalParams params, OnFestivalGotListener listener);

    void getFestivalFromRemote(FestivalParams params, OnFestivalGotListener listener);

    /**
     * The holiday lookup comes in two forms: this one returns the info directly, and the next
     * reports through the listener with code 0, 1 or 2.
     */
    HolidayInfo getHolidays(HolidayParams params);

    void getHolidays(HolidayParams params, OnHolidayGotListener listener);

    LunarDateInfo getLunarDate(VivoTime vivoTime);

    LunarDateInfo getLunarDate(VivoTime vivoTime, boolean splitMonth);

    String getLunarYearAnimal(VivoTime vivoTime);

    String getLunarYearLong(VivoTime vivoTime);

    String getLunarYearShort(VivoTime vivoTime);

    /**
     * The listener receives the text under each date, keyed by Julian day.
     */
    void getMonthSecondLine(int year, int month, boolean unSelected, OnDataLoadFinishListener listener);

    void getMonthSecondLine(MonthDisplayHelper monthHelper, String[][] emphasis);

    VivoTime getSolarDate(LunarDateInfo lunarDateInfo);

    String getSolarTerm(VivoTime vivoTime);

    /**
     * These switches tell callers whether to show the BE date and the Chinese lunar date.
     */
    boolean showBE();

    boolean showChineseLunar();
}
