package com.evmerel.calendar.sdk.callbacks;

import java.util.HashMap;

public interface OnDataLoadFinishListener {
    /**
     * Text shown under each date, keyed by Julian day.
     */
    void onDataLoadFinish(HashMap<Integer, String> dayInfo);
}
