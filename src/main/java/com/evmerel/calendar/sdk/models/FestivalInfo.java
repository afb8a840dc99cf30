/*
 * Carries the festival names found for one date together with the language, category, area and
 * area code they were looked up with. Names either accumulate one at a time through addName or are
 * replaced as a whole by setNames, and getNames hands out a copy.
 */
package com.evmerel.calendar.sdk.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Festivals of one day. The date is yyyyMMdd, e.g. "20241001".
 */
public class FestivalInfo {
    private String date;
    private String language;
    private String category;
    private String area;
    private String areaCode;
    private List<String> names = new ArrayList<>();

    /**
     * Never null; empty when the day has no festival.
     */
    public String[] getNames() {
        // toArray into a new array gives the caller a copy, so changing the result leaves the
        // stored list untouched.
        return names.toArray(new String[0]);
    }

    public void addName(String name) {
        names.add(name);
    }

    /**
     * Replaces the names.
     */
    public void setNames(String... names) {
        // Copying into a new ArrayList is needed because Arrays.asList is fixed-size, and without
        // the copy a later addName would throw UnsupportedOperationException.
        this.names = new ArrayList<>(Arrays.asList(names));
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }
}
