package com.evmerel.calendar.sdk.models;

import java.util.List;

/**
 * Holidays and extra workdays of a date range, all as Julian days. A list is null when there is
 * no data for it.
 */
public class HolidayInfo {
    private int dataVersion;
    private int startDate;
    private int endDate;
    private List<Integer> workdays;
    private List<Integer> holidays;

    public int getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public int getStartDate() {
        return startDate;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
    }

    public int getEndDate() {
        return endDate;
    }

    public void setEndDate(int endDate) {
        this.endDate = endDate;
    }

    public List<Integer> getWorkdays() {
        return workdays;
    }

    public void setWorkdays(List<Integer> workdays) {
        this.workdays = workdays;
    }

    public List<Integer> getHolidays() {
        return holidays;
    }

    public void setHolidays(List<Integer> holidays) {
        this.holidays = holidays;
    }
}
