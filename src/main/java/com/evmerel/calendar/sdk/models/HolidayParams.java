/*
 * Carries only a start/end date range for a holiday query. It is built through Builder, whose
 * create method rejects a start after the end by logging a warning and returning null.
 */
package com.evmerel.calendar.sdk.models;

import com.evmerel.calendar.sdk.VivoTime;

import logging.StackTraceUtil;

/**
 * holiday params
 */
public class HolidayParams {
    private static final String TAG = "CalendarSDK";
    private VivoTime endDate;
    private VivoTime startDate;

    /**
     * Private, so instances come only from Builder.create after the date check.
     */
    private HolidayParams() {
    }

    public VivoTime getEndDate() {
        return this.endDate;
    }

    public VivoTime getStartDate() {
        return this.startDate;
    }

    public void setEndDate(VivoTime endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(VivoTime startDate) {
        this.startDate = startDate;
    }

    public static class Builder {
        private VivoTime end;
        private VivoTime start;

        /**
         * Both start and end must be set before calling. No other check is made, so the built
         * object holds exactly the two dates given. Callers must handle the null that a reversed
         * range produces.
         */
        public HolidayParams create() {
            if (this.start.after(this.end)) {
                StackTraceUtil.warn(TAG, "start must be a date before end");
                return null;
            }

            HolidayParams config = new HolidayParams();
            config.setEndDate(this.end);
            config.setStartDate(this.start);
            return config;
        }

        public HolidayParams.Builder setEnd(VivoTime end) {
            this.end = end;
            return this;
        }

        public HolidayParams.Builder setStart(VivoTime start) {
            this.start = start;
            return this;
        }
    }
}
