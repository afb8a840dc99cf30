/*
 * Chooses a Typeface for a weight and width based on ROM version, a global setting, and whether
 * the system font file is a symlink to the fallback font. Variable fonts are built from a font
 * file with wght and wdth variation settings, and system typefaces come from a reflective static
 * Typeface method; both are memoised in static maps keyed by path or name plus settings. Failure
 * paths return Typeface.DEFAULT, and those results are not cached.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;

import com.vivo.effectengine.utils.ThemeUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class TypefaceUtils {
    private static HashMap typefaceCache = new HashMap();
    private static HashMap systemTypefaceCache = new HashMap();
    /**
     * Chosen by ThemeUtils.isAndroidVorLater; createDefaultTypeface uses it whenever the variation
     * string is non-empty.
     */
    public static final String DEFAULT_FONT_PATH = ThemeUtils.isAndroidVorLater() ? "system/fonts/vivoSansSCVF.ttf" : "system/fonts/DroidSansFallbackMonster.ttf";
    public static String fallbackFontName = "DroidSansFallbackBBK";
    public static int defaultFontSize = 550;
    /**
     * -1 means not yet read; isOverseas stores 1 or 0 on its first call.
     */
    private static int overseasCache = -1;
    public static String systemFontPath;

    static {
        String str;
        // Android 12 (S) and later keep the system font file that isFallbackFontLinked inspects in
        // a different directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            str = "/data/vfonts/VivoFont.ttf";
        } else {
            str = "/data/fonts/VivoFont.ttf";
        }
        systemFontPath = str;
    }

    /**
     * Exact weights 35 to 95 in steps of 10 return themselves; others snap, with 36–64 giving 55,
     * 66–94 giving 65, and anything below 35 or above 95 giving 0, e.g. 50 → 55, 80 → 65, 20 → 0.
     */
    public static int normalizeWeight(int fontWeight) {
        if (fontWeight != 35) {
            if (fontWeight != 45) {
                if (fontWeight != 55) {
                    if (fontWeight != 65) {
                        if (fontWeight == 75) {
                            return 75;
                        }
                        if (fontWeight == 85) {
                            return 85;
                        }
                        if (fontWeight == 95) {
                            return 95;
                        }
                        if (fontWeight <= 35 || fontWeight >= 65) {
                            return (fontWeight <= 65 || fontWeight >= 95) ? 0 : 65;
                        }
                        return 55;
                    }
                    return 65;
                }
                return 55;
            }
            return 45;
        }
        return 35;
    }

    /**
     * Builds a variation string where 0 leaves an axis out: weight 55 and width 1 give 'wght'
     * 550,'wdth' 100, weight 55 alone gives 'wght' 550, and both 0 give an empty string, which
     * loads a different font file with no variations.
     */
    private static Typeface createVariableTypeface(int weight, int width) {
        StringBuilder sb = new StringBuilder();
        if (weight == 0 && width == 0) {
            sb.append("");
        } else if (width == 0) {
            sb.append("'wght' ").append(weight * 10);
        } else if (weight == 0) {
            sb.append("'wdth' ").append(width * 100);
        } else {
            sb.append("'wght' ").append(weight * 10).append(",'wdth' ").append(width * 100);
        }
        return createDefaultTypeface(sb.toString());
    }

    /**
     * ROM 14 and later ignore width and isInitDynamic, returning a weighted system typeface when
     * the fallback font is linked, another named system typeface when a global setting equals 1,
     * and otherwise the default. Below that, the dynamic path needs the link before building a
     * variable font, while the non-dynamic path builds one unconditionally.
     */
    public static Typeface getTypeface(Context context, int weight, int width, boolean isInitDynamic, boolean hanyiApplyFontSize) {
        if (OsVersionUtils.isRomVersionAtLeast14()) {
            if (isFallbackFontLinked()) {
                return getSystemTypeface(weight, "default");
            }
            if (Settings.Global.getInt(context.getContentResolver(), "cur_old_def_font_type", 0) == 1) {
                return getSystemTypeface(weight, "vivoQiHei");
            }
            return Typeface.DEFAULT;
        } else if (isInitDynamic) {
            if (isFallbackFontLinked()) {
                int weightTmp = weight;
                if (hanyiApplyFontSize) {
                    try {
                        // Scales weight by the system font-size property over defaultFontSize,
                        // truncated: with the property at 660, weight 55 becomes 55 × 660/550 =
                        // 66. On failure the unscaled weight is kept.
                        weightTmp = (int) (weight * ((ReflectUtils2.getSystemPropertyInt("persist.system.vivo.fontsize", defaultFontSize) * 1.0f) / defaultFontSize));
                    } catch (Exception e) {
                        EffectEngineLog.logDebug("FontgetTypeface", "getHanYiTypeface: " + e);
                    }
                }
                return createVariableTypeface(weightTmp, width);
            }
            EffectEngineLog.logInfo("FontgetTypeface", "getHanYiTypeface not default");
            return Typeface.DEFAULT;
        } else {
            return createVariableTypeface(weight, width);
        }
    }

    private static Typeface createDefaultTypeface(String def) {
        if (TextUtils.isEmpty(def)) {
            return loadTypeface("system/fonts/HYLiLiangHeiJ.ttf", "");
        }
        return loadTypeface(DEFAULT_FONT_PATH, def);
    }

    /**
     * Builds only when the file exists and the ROM is 13 or later; keying by filePath plus variant
     * builds each pair once. A build failure is logged and, like the early exit, returns
     * Typeface.DEFAULT without caching it.
     */
    public static Typeface loadTypeface(String filePath, String variant) {
        Typeface typeface;
        if (new File(filePath).exists() && OsVersionUtils.isRomVersionAtLeast13()) {
            String mKey = filePath + variant;
            if (typefaceCache.containsKey(mKey)) {
                return (Typeface) typefaceCache.get(mKey);
            }
            try {
                if (!variant.isEmpty()) {
                    typeface = new Typeface.Builder(filePath).setFontVariationSettings(variant).build();
                } else {
                    typeface = new Typeface.Builder(filePath).build();
                }
                typefaceCache.put(mKey, typeface);
                EffectEngineLog.logInfo("FontgetTypeface", "create key, " + mKey + ", mTypefaces size:" + typefaceCache.size());
                return typeface;
            } catch (Exception e) {
                EffectEngineLog.logDebug("FontgetTypeface", "getTypeface exception: " + e.getMessage());
            }
        }
        return Typeface.DEFAULT;
    }

    /**
     * The reflective method receives only weight; default_name just separates cache entries,
     * giving keys such as default55.
     */
    private static Typeface getSystemTypeface(int weight, String default_name) {
        String mKey = default_name + weight;
        if (systemTypefaceCache.containsKey(mKey)) {
            return (Typeface) systemTypefaceCache.get(mKey);
        }
        try {
            Class cls = Class.forName("android.graphics.Typeface");
            Method getTypefaceMethod = cls.getDeclaredMethod("getVivoTypeface", new Class[]{Integer.TYPE});
            if (getTypefaceMethod != null) {
                getTypefaceMethod.setAccessible(true);
                Object obj = getTypefaceMethod.invoke(cls, new Object[]{Integer.valueOf(weight)});
                if (obj instanceof Typeface) {
                    Typeface typeface = (Typeface) obj;
                    systemTypefaceCache.put(mKey, typeface);
                    EffectEngineLog.logInfo("FontgetTypeface", "create key, " + mKey + ", mVivoTypefaces size:" + systemTypefaceCache.size());
                    return typeface;
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError("FontgetTypeface", "getVivoTypeface error :" + e.getMessage());
        }
        return Typeface.DEFAULT;
    }

    /**
     * The property is read once; only the exact value yes counts as overseas, and no is assumed
     * when it is absent.
     */
    public static boolean isOverseas() {
        if (overseasCache == -1) {
            overseasCache = TextUtils.equals("yes", ReflectUtils2.getCachedSystemProperty("ro.vivo.product.overseas", "no")) ? 1 : 0;
        }
        return overseasCache == 1;
    }

    /**
     * Always false on overseas builds. Otherwise the result is true only when systemFontPath is a
     * symlink whose target contains fallbackFontName. A readlink failure or a null target gives false.
     */
    public static boolean isFallbackFontLinked() {
        if (!isOverseas()) {
            String target = "";
            try {
                target = Os.readlink(systemFontPath);
            } catch (ErrnoException e) {
                EffectEngineLog.logError("FontgetTypeface", " e: " + e.getMessage());
            }
            return target != null && target.contains(fallbackFontName);
        }
        return false;
    }
}
