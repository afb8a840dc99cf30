/*
 * Maps the current system font scale to a 1-based level in a table of scales, then uses that table
 * to cap text sizes and view widths at a chosen maximum level. The table is parsed once from a
 * system property read by reflection, falls back to a seven-entry default, and stays in a static
 * field for the life of the process. limitTextSize, limitTextViewFontSize and limitViewWidth
 * divide a size by the current level's scale and multiply by the capped level's scale, while
 * limitFontSize multiplies a base size by the capped scale; failures return the input size or
 * false.
 */
package util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;

public abstract class FontSizeLimitUtils {
    /**
     * Filled by the first getFontSizeLevels call and never reset, so a later property change is
     * not seen.
     */
    private static float[] systemFontScales;

    /**
     * Returns index+1 of the first scale not below the current fontScale, with 0.001 tolerance for
     * float noise: with the default table, 1.0 gives level 3 and 1.2 gives level 5. A scale above
     * every entry falls back to 3.
     */
    public static int getSystemFontLevel(Context context) {
        float currentFontScale = context.getResources().getConfiguration().fontScale;
        float[] fontScales = getFontSizeLevels();
        for (int i = 0; i < fontScales.length; i++) {
            if (currentFontScale < fontScales[i] + 0.001f) {
                return i + 1;
            }
        }
        return 3;
    }

    /**
     * Multiplies size by the scale of the lower of the system level and max_level, so the result
     * is scaled even when no cap applies: size 10 at level 5 with max_level 4 gives 1.12 × 10 =
     * 11.2. A non-positive max_level returns size unchanged.
     */
    public static float limitFontSize(Context context, float size, int max_level) {
        try {
            int systemFontLevel = getSystemFontLevel(context);
            float[] systemFontSizes = getFontSizeLevels();
            if (max_level <= 0 || systemFontLevel <= 0 || systemFontLevel > systemFontSizes.length) {
                return size;
            }
            float limitSize = systemFontSizes[systemFontLevel - 1];
            if (systemFontLevel > max_level) {
                limitSize = systemFontSizes[max_level - 1];
            }
            float limitedSize = limitSize * size;
            EffectEngineLog.logDebug("FontSizeLimitUtils", "need limt font size, current sys level=" + systemFontLevel + ", limit level=" + max_level + ", current size=" + size + ", limit size=" + limitedSize);
            return limitedSize;
        } catch (Exception e) {
            EffectEngineLog.logError("FontSizeLimitUtils", "resetFontsizeIfneeded error=" + e.getMessage());
            return size;
        }
    }


    public static float[] getFontSizeLevels() {
        if (systemFontScales != null) {
            return systemFontScales;
        }
        try {
            // The value is a semicolon-separated list of floats; a parse error is logged and the
            // default table is used instead.
            String sysLevel = getSystemProperty("persist.vivo.font_size_level");
            EffectEngineLog.logDebug("FontSizeLimitUtils", "getSysLevel: " + sysLevel);
            if (!TextUtils.isEmpty(sysLevel)) {
                String[] levelsConfig = sysLevel.split(";");
                systemFontScales = new float[levelsConfig.length];
                for (int i = 0; i < levelsConfig.length; i++) {
                    systemFontScales[i] = Float.parseFloat(levelsConfig[i]);
                }
                return systemFontScales;
            }
        } catch (Exception e) {
            EffectEngineLog.logError("FontSizeLimitUtils", "getSysLevel error=" + e.getMessage());
        }
        float[] defaultLevels = {0.8f, 0.9f, 1.0f, 1.12f, 1.25f, 1.54f, 1.88f};
        systemFontScales = defaultLevels;
        return defaultLevels;
    }

    /**
     * Reads a hidden platform system property through reflection; any failure, including a missing
     * class or method, returns null.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", new Class[]{String.class});
            get.setAccessible(true);
            return (String) get.invoke(null, new Object[]{key});
        } catch (Exception e) {
            EffectEngineLog.logError("FontSizeLimitUtils", "getSystemProperties exception, e = " + e.getMessage());
            return null;
        }
    }

    /**
     * Undoes the current level's scale and applies changeLimit's scale instead. A base of 14 at
     * level 1.54 with limit 1.12 becomes 14/1.54*1.12 ≈ 10.18. Returns false
     * when no change is needed.
     */
    public static boolean limitTextSize(Context context, int id, TextView textView, int changeLimit) {
        try {
            int systemFontLevel = getSystemFontLevel(context);
            float[] systemFontSizes = getFontSizeLevels();
            // Only shrinks when the current level exceeds changeLimit and lies inside the table; a
            // null view or a non-positive limit returns false.
            if (changeLimit > 0 && systemFontLevel > changeLimit && systemFontLevel <= systemFontSizes.length && textView != null) {
                // the two button ids use a different base dimension
                float textSizeValue = (2131230937 != id && 2131230938 != id)
                        ? context.getResources().getDimension(2131099785)
                        : context.getResources().getDimension(2131099781);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSizeValue / systemFontSizes[systemFontLevel - 1]) * systemFontSizes[changeLimit - 1]);
                return true;
            }
            return false;
        } catch (Exception e) {
            EffectEngineLog.logError("FontSizeLimitUtils", "resetTextViewFontSize ，error：" + e.getMessage());
            return false;
        }
    }

    /**
     * Rescales from the view's current pixel size, so each call shrinks it again: 20px at level 6
     * with maxLevel 4 becomes 20/1.54 × 1.12 ≈ 14.55px, and a second call gives about 10.58px.
     */
    public static boolean limitTextViewFontSize(Context context, TextView textView, int maxLevel) {
        try {
            int systemFontLevel = getSystemFontLevel(context);
            float[] systemFontSizes = getFontSizeLevels();
            if (maxLevel > 0 && systemFontLevel > maxLevel && systemFontLevel <= systemFontSizes.length && textView != null) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textView.getTextSize() / systemFontSizes[systemFontLevel - 1]) * systemFontSizes[maxLevel - 1]);
                return true;
            }
            return false;
        } catch (Exception e) {
            EffectEngineLog.logError("FontSizeLimitUtils", "resetTextViewFontSize ，error：" + e.getMessage());
            return false;
        }
    }

    /**
     * A limitSize below defaultSize is raised to defaultSize and not scaled; otherwise it is
     * scaled down to maxLevel when the current level is higher. The result is truncated to int
     * pixels and set as the layout width; a null view ends in the catch and returns false.
     */
    public static boolean limitViewWidth(Context context, View textView, int maxLevel, float defaultSize, float limitSize) {
        try {
            int systemFontLevel = getSystemFontLevel(context);
            float[] systemFontSizes = getFontSizeLevels();
            if (limitSize < defaultSize) {
                limitSize = defaultSize;
            } else if (maxLevel > 0 && systemFontLevel > maxLevel && systemFontLevel <= systemFontSizes.length && textView != null) {
                limitSize = (limitSize / systemFontSizes[systemFontLevel - 1]) * systemFontSizes[maxLevel - 1];
            }
            EffectEngineLog.logError("FontSizeLimitUtils", "setViewWidth：limitSize = " + limitSize + ",defaultSize=" + defaultSize);
            ViewGroup.LayoutParams lp = textView.getLayoutParams();
            lp.width = (int) limitSize;
            textView.setLayoutParams(lp);
            return true;
        } catch (Exception e) {
            EffectEngineLog.logError("FontSizeLimitUtils", "resetTextViewFontSize ，error：" + e.getMessage());
            return false;
        }
    }
}
