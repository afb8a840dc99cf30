package com.evmerel.calendar.sdk.callbacks;

import com.evmerel.calendar.sdk.models.HolidayInfo;

public interface OnHolidayGotListener {
    /**
     * code 0: info holds the data, 1: the config query gave nothing, 2: it held no holiday text.
     */
    void onHolidayGot(int code, HolidayInfo info);
}
