/*
 * Holds one lunar date as plain fields: a display string plus the numeric year, month and day,
 * with leapMonth telling a leap month apart from the regular month of the same number.
 */
package com.evmerel.calendar.sdk.models;

/**
 * A lunar date. leapMonth equals monthOfYear when the date lies in the leap month, else 0.
 */
public class LunarDateInfo {
    /**
     * Setters store values as given, and no check ties leapMonth to monthOfYear, so callers must
     * keep the two consistent.
     */
    private String chineseDate;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;
    private int leapMonth;

    public String getChineseDate() {
        return chineseDate;
    }

    public void setChineseDate(String chineseDate) {
        this.chineseDate = chineseDate;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonthOfYear() {
        return monthOfYear;
    }

    public void setMonthOfYear(int monthOfYear) {
        this.monthOfYear = monthOfYear;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getLeapMonth() {
        return leapMonth;
    }

    public void setLeapMonth(int leapMonth) {
        this.leapMonth = leapMonth;
    }
}
