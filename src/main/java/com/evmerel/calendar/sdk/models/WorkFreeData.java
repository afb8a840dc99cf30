package com.evmerel.calendar.sdk.models;

/**
 * The work-free entry of the unified config: holiday text and its version.
 */
public class WorkFreeData {
    private String holiday;
    private int version;

    public String getHoliday() {
        return holiday;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
