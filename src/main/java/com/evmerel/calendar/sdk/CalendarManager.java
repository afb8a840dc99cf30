package com.evmerel.calendar.sdk;

import android.content.Context;

import com.evmerel.calendar.sdk.impl.CalendarSDKImpl;

/**
 * Holds the one SDK instance. The context of the first call is the one the SDK keeps.
 */
public class CalendarManager {
    private static ICalendarSDK sdkInstance;

    public static synchronized ICalendarSDK getSDKInstance(Context context) {
        if (sdkInstance == null) {
            sdkInstance = new CalendarSDKImpl(context);
        }
        return sdkInstance;
    }
}
