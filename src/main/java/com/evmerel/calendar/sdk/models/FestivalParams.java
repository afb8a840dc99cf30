/*
 * Holds the settings for a festival query (area code, language string, category, visibility and a
 * start/end date range) and validates them before handing out an instance. Builder collects the
 * raw values, and its create method checks the date order, then the area through
 * isFestivalOnlineArea, then the language. It returns null with a logged warning on the first
 * failure. The area check rests on getAreaLongName, so a code is accepted only when that table
 * maps it to a non-empty name. Each AreaCode constant has a matching entry in that table.
 */
package com.evmerel.calendar.sdk.models;

import android.text.TextUtils;

import com.evmerel.calendar.sdk.VivoTime;

import java.util.Locale;

import logging.StackTraceUtil;

/**
 * festival params
 */
public class FestivalParams {
    private static final String TAG = "FestivalParams";
    private String area;
    /**
     * Passed through unchecked from the builder; it is 0 when the builder never set it.
     */
    private int category;
    private VivoTime endDate;
    /**
     * Filled by Builder.create with the Locale's toString form, such as "en_IN" for English in
     * India.
     */
    private String language;
    private VivoTime startDate;
    private int visibility;

    /**
     * Private, so outside code gets instances through Builder.create, which validates the values
     * before filling the fields.
     */
    private FestivalParams() {
    }

    /**
     * Maps an area code to a long name through a chain of exact, case-sensitive comparisons. For
     * example "IN" gives "india", while "in", "US" or null fall through to the empty string.
     * Mainland China uses the one-letter code "N" rather than a two-letter one. A new supported
     * area needs a branch here as well as a constant in AreaCode.
     */
    public static String getAreaLongName(String area) {
        return "IN".equals(area) ? "india"
                : "ID".equals(area) ? "Indonesia"
                : "VN".equals(area) ? "Vietnam"
                : "TH".equals(area) ? "Thailand"
                : "MM".equals(area) ? "Myanmar"
                : "MY".equals(area) ? "Malaysia"
                : "PH".equals(area) ? "Philippines"
                : "SG".equals(area) ? "Singapore"
                : "LA".equals(area) ? "Laos"
                : "KH".equals(area) ? "Cambodia"
                : "PK".equals(area) ? "Pakistan"
                : "HK".equals(area) ? "HongKong"
                : "MO".equals(area) ? "Macao"
                : "TW".equals(area) ? "Taiwan"
                : "BD".equals(area) ? "Bengal"
                : "NP".equals(area) ? "Nepal"
                : "LK".equals(area) ? "SriLanka"
                : "RU".equals(area) ? "Russia"//俄罗斯
                : "CH".equals(area) ? "Switzerland" //瑞士
                : "N".equals(area) ? "MainlandChina" //大陆
                : "AU".equals(area) ? "Australia" //澳大利亚
                : "AE".equals(area) ? "UnitedArabEmirates" //阿联酋
                : "KZ".equals(area) ? "Kazakhstan" //哈萨克斯坦
                : "EG".equals(area) ? "Egypt" //埃及
                : "UA".equals(area) ? "Ukraine" //乌克兰
                : "KE".equals(area) ? "Kenya" //肯尼亚
                : "MA".equals(area) ? "Morocco" //摩洛哥
                : "PL".equals(area) ? "Poland" //波兰
                : "NG".equals(area) ? "Nigeria" //尼日利亚
                : "SA".equals(area) ? "SaudiArabia" //沙特阿拉伯
                : "JO".equals(area) ? "Jordan"//约旦
                : "ZA".equals(area) ? "SouthAfrica"//南非
                : "TR".equals(area) ? "Turkey"//土耳其
                : "UZ".equals(area) ? "Uzbekistan"//乌兹别克斯坦
                : "TZ".equals(area) ? "Tanzania"//坦桑尼亚
                : "LB".equals(area) ? "Lebanon"//黎巴嫩
                : "";
    }

    /**
     * An area counts as supported exactly when getAreaLongName returns a non-empty name, so this
     * check and that table have to change together.
     */
    public static boolean isFestivalOnlineArea(String area) {
        return !TextUtils.isEmpty(getAreaLongName(area));
    }

    public String getArea() {
        return this.area;
    }

    public int getCategory() {
        return this.category;
    }

    public VivoTime getEndDate() {
        return this.endDate;
    }

    public String getLanguage() {
        return this.language;
    }

    public VivoTime getStartDate() {
        return this.startDate;
    }

    public int getVisibility() {
        return this.visibility;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setEndDate(VivoTime endDate) {
        this.endDate = endDate;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setStartDate(VivoTime startDate) {
        this.startDate = startDate;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }


    /**
     * Mutable holder for raw values. Each setter returns this for chaining, and nothing is checked
     * until create.
     */
    public static class Builder {
        private String area;
        private int category;
        private VivoTime end;
        private Locale language;
        private VivoTime start;
        private int visibility;

        /**
         * The checks run in a fixed order, and only the first one that fails is reported: date
         * order, then area, then language. Both start and end must be set before calling, since
         * start.after(end) is evaluated first. On any failure it logs a warning and returns null,
         * so callers must null-check the result.
         */
        public FestivalParams create() {
            String info = null;
            if (this.start.after(this.end)) {
                info = "start must be a date before end";
            } else if (!FestivalParams.isFestivalOnlineArea(this.area)) {
                // For example, area "US" maps to the empty string in getAreaLongName and is
                // rejected here.
                info = "area invalid, to check the areas supported from AreaCode";
            } else if (this.language == null) {
                info = "language invalid";
            }

            if (info != null) {
                StackTraceUtil.warn(TAG, info);
                return null;
            }

            FestivalParams config = new FestivalParams();
            config.setArea(this.area);
            config.setEndDate(this.end);
            config.setStartDate(this.start);
            // The Locale is stored as its toString form, so new Locale("en", "IN") becomes
            // "en_IN". The null check above keeps this call from failing.
            config.setLanguage(this.language.toString());
            config.setCategory(this.category);
            // Category and visibility are copied as given, with no range check.
            config.setVisibility(this.visibility);

            return config;
        }

        public FestivalParams.Builder setArea(String area) {
            this.area = area;
            return this;
        }

        public FestivalParams.Builder setCategory(int category) {
            this.category = category;
            return this;
        }

        public FestivalParams.Builder setEnd(VivoTime end) {
            this.end = end;
            return this;
        }

        public FestivalParams.Builder setLanguage(Locale language) {
            this.language = language;
            return this;
        }

        public FestivalParams.Builder setStart(VivoTime start) {
            this.start = start;
            return this;
        }

        public FestivalParams.Builder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }
    }

    /**
     * Area codes that getAreaLongName recognises. A constant here is only accepted by create if
     * that table has a matching branch.
     */
    public interface AreaCode {
        String AUSTRALIA = "AU";

        String BENGAL = "BD";
        String JORDAN = "JO";
        String CAMBODIA = "KH";
        String HONGKONG = "HK";
        String LAOS = "LA";
        String MACAO = "MO";
        String INDIA = "IN";
        String EGYPT = "EG";
        String INDONESIA = "ID";
        String KAZAKHSTAN = "KZ";
        String KENYA = "KE";
        String LEBANON = "LB"; //黎巴嫩
        String MAINLAND_CHINA = "N";
        String MALAYSIA = "MY";
        String MOROCCO = "MA";
        String MYANMAR = "MM";
        String NEPAL = "NP";
        String NIGERIA = "NG";
        String PAKISTAN = "PK";
        String PHILIPPINES = "PH";
        String POLAND = "PL";
        String RUSSIA = "RU";
        String SAUDIARABIA = "SA";
        String SINGAPORE = "SG";
        String SRILANKA = "LK";
        String SWITZERLAND = "CH";
        String TAIWAN = "TW";
        String THAILAND = "TH";
        String TANZANIA = "TZ";
        String UKRAINE = "UA";
        String UNITED_ARAB_EMIRATES = "AE";//阿联酋
        String UZBEKISTAN = "UZ";
        String VIETNAM = "VN";
        String SouthAfrica="ZA";//南非
        String TURKEY="TR";//土耳其

    }

}
