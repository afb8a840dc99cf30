/*
 * Turns weather strings into display text. It formats temperature with a localized Celsius unit
 * and converts dates from one pattern to another. It maps AQI and PM2.5 readings to six level
 * labels and AQI to a color, and maps a UV level to three labels. A parse failure gives "--", an
 * empty string or the first-band color instead of throwing.
 */
package util;

import android.content.Context;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;
import android.text.TextUtils;

import com.vivo.effectengine.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class: util.TextFormatUtil
 */
public abstract class TextFormatUtil {
    public static final String TAG = "L";

    public static String formatTemperature(String temperature) {
        // Null or empty input gives "--" before any parsing is tried.
        if (TextUtils.isEmpty(temperature)) {
            return "--";
        }

        try {
            float temp = Float.parseFloat(temperature);
            Measure measure = new Measure(temp, MeasureUnit.CELSIUS);
            // Uses the default locale's short unit style, so the degree sign and spacing depend on
            // the device language. Non-numeric text is caught, logged, and gives "--".
            return MeasureFormat.getInstance(Locale.getDefault(), MeasureFormat.FormatWidth.SHORT).format(measure);
        } catch (Exception e) {
            EffectEngineLog.logDebug(TAG, "formatCelsius   ex:" + e.getMessage());
        }

        return "--";
    }

    public static String formatDate(String dateStr, String fromPattern, String toPattern) {
        String str = "";
        try {
            // Both formats use the default locale. Any failure, such as null input, a bad pattern
            // or text that does not parse, leaves the result as an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat(fromPattern);
            Date date = sdf.parse(dateStr);
            SimpleDateFormat sdf2 = new SimpleDateFormat(toPattern);
            str = sdf2.format(date);
        } catch (Exception e) {
            EffectEngineLog.logDebug(TAG, "FormatString ex:" + e.getMessage());
        }
        return str;
    }

    public static String getAirLevelText(String aqiStr, Context context) {
        String str;
        try {
            if (TextUtils.isEmpty(aqiStr)) {
                return "--";
            }
            int aqi = Integer.parseInt(aqiStr);
            // Each upper bound is inclusive: 100 gives the good label and 101 the light one.
            // Anything above 300 gets the last label, and negative numbers get the first. Decimal
            // text such as "50.5" throws NumberFormatException and gives an empty string.
            if (aqi <= 50) {
                str = context.getString(R.string.air_excellent);
            } else if (aqi <= 100) {
                str = context.getString(R.string.air_good);
            } else if (aqi <= 150) {
                str = context.getString(R.string.air_light);
            } else if (aqi <= 200) {
                str = context.getString(R.string.air_moderate);
            } else if (aqi <= 300) {
                str = context.getString(R.string.air_heavy);
            } else {
                str = context.getString(R.string.air_serious);
            }
            return str;
        } catch (NumberFormatException e) {
            EffectEngineLog.logDebug(TAG, "getAirLevelText ex:" + e.getMessage());
            str = "";
        }
        return str;
    }

    public static String getAqiColor(String str) {
        try {
            // Uses the same AQI bands as getAirLevelText. Empty or non-integer input gives the
            // same color as a reading of 0 to 50.
            if (!TextUtils.isEmpty(str)) {
                int aqi = Integer.parseInt(str);
                if (aqi <= 50) {
                    return "#8BDF55";
                }
                if (aqi <= 100) {
                    return "#FFCB1E";
                }
                if (aqi <= 150) {
                    return "#FC9F4A";
                }
                if (aqi <= 200) {
                    return "#FE7262";
                }
                if (aqi <= 300) {
                    return "#D958A6";
                }
                return "#982B78";
            }
        } catch (NumberFormatException e) {
            EffectEngineLog.logDebug(TAG, "getAqiColors ex:" + e.getMessage());
        }
        return "#8BDF55";
    }

    public static String getPm25LevelText(String str, Context context) {
        String levelText;
        try {
            if (TextUtils.isEmpty(str)) {
                return "--";
            }
            int pm25 = Integer.parseInt(str);
            // PM2.5 uses the bounds 35, 75, 115, 150 and 250 instead of the AQI ones. For example,
            // 76 gets the same light label as an AQI of 101.
            if (pm25 <= 35) {
                levelText = context.getString(R.string.air_excellent);
            } else if (pm25 <= 75) {
                levelText = context.getString(R.string.air_good);
            } else if (pm25 <= 115) {
                levelText = context.getString(R.string.air_light);
            } else if (pm25 <= 150) {
                levelText = context.getString(R.string.air_moderate);
            } else if (pm25 <= 250) {
                levelText = context.getString(R.string.air_heavy);
            } else {
                levelText = context.getString(R.string.air_serious);
            }
            return levelText;
        } catch (NumberFormatException e) {
            EffectEngineLog.logDebug(TAG, "getPm25LevelText ex:" + e.getMessage());
            levelText = "";
        }
        return levelText;
    }

    public static String getLevelText(int level, Context context) {
        // Negative levels show "--". Levels 0 to 2 get the first label, 3 the second, and 4 or
        // more the third.
        if (level < 0) {
            return "--";
        }
        String str;
        if (level <= 2) {
            str = context.getString(R.string.ultraviolet_level_0);
        } else if (level == 3) {
            str = context.getString(R.string.ultraviolet_level_1);
        } else {
            str = context.getString(R.string.ultraviolet_level_2);
        }
        return str;
    }
}
