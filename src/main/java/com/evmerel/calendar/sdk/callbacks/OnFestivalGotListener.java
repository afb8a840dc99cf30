package com.evmerel.calendar.sdk.callbacks;

import com.evmerel.calendar.sdk.models.FestivalInfo;

import java.util.List;

public interface OnFestivalGotListener {
    /**
     * code 0: success (the list may be empty), -1: query failed, 3: server data unusable (list null).
     */
    void onFestivalGot(int code, List<FestivalInfo> festivals);
}
