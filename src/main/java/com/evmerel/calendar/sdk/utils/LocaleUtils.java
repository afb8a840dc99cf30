package com.evmerel.calendar.sdk.utils;

import android.content.Context;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.text.TextUtils;

import java.util.Locale;

import util.ReflectUtil;

public class LocaleUtils {

    /**
     * Area code of the device's region in the form of FestivalParams.AreaCode: "N" for mainland
     * China, "unknown" when the locale has no country.
     */
    public static String getSelectedAreaCode() {
        return toAreaCode(Locale.getDefault().getCountry());
    }

    /**
     * Area code of the locale the product shipped with (ro.product.locale), else of the device's
     * region.
     */
    public static String getShippingAreaCode() {
        String productLocale = ReflectUtil.getSystemPropertyWithDefault("ro.product.locale", "");
        if (TextUtils.isEmpty(productLocale)) {
            return getSelectedAreaCode();
        }
        return toAreaCode(Locale.forLanguageTag(productLocale).getCountry());
    }

    private static String toAreaCode(String country) {
        if (TextUtils.isEmpty(country)) {
            return "unknown";
        }
        return "CN".equals(country) ? "N" : country;
    }

    /**
     * First day of the week of the default locale, Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
     */
    public static int getDefaultWeekStart() {
        return java.util.Calendar.getInstance().getFirstDayOfWeek();
    }

    /**
     * True when the context's locale uses the Buddhist calendar, as Thailand does.
     */
    public static boolean isThaiCalendar(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return "buddhist".equals(Calendar.getInstance(ULocale.forLocale(locale)).getType());
    }
}
