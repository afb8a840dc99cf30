package com.evmerel.calendar.sdk.utils;

import android.content.Context;

public class AppUtils {

    /**
     * True when the calendar's holiday provider is installed.
     */
    public static boolean isProviderSupportHoliday(Context context) {
        return context.getPackageManager().resolveContentProvider("com.vivo.calendar.holiday", 0) != null;
    }
}
