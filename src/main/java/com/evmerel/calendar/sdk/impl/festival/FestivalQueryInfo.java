package com.evmerel.calendar.sdk.impl.festival;

import com.evmerel.calendar.sdk.callbacks.OnFestivalGotListener;

import java.util.Calendar;

/**
 * One festival query: the day range and filters for the holiday provider or the unified config,
 * and the range and area for FestivalOnline. Also the cookie the async query carries.
 */
public class FestivalQueryInfo {
    public int startJulianDay;
    public int endJulianDay;
    public OnFestivalGotListener listener;
    public String area;
    /**
     * Area code read by FestivalOnline, such as "N" (FestivalParams.AreaCode).
     */
    public String areaCode;
    public String language;
    public String category;
    /**
     * "1" asks for festivals shown under the date only (provider column showUnderDate).
     */
    public String primaryOnly;
    /**
     * Values of the provider column state.
     */
    public String[] visibilityValues;
    /**
     * Range for FestivalOnline as yyyyMMdd, both ends inclusive.
     */
    public String startDate;
    public String endDate;
    public long startMillis;
    public long endMillis;
    public String sortOrder = "startJulianDay, priority";

    /**
     * Local midnight of the day holding millis.
     */
    public static long normalizeMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
