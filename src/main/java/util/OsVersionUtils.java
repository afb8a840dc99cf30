/*
 * Finds the OS name and compares the ROM version against fixed thresholds. The name and one parsed
 * version are kept in static fields after first use, and every version read passes "4.5" as the
 * default text. isRomVersionAtLeast6, isRomVersionAtLeast14 and isRomVersionAtLeast15 share that
 * version field, so whichever runs first decides how it is read. isRomVersionAtLeast13 reads the
 * version again on each call.
 */
package util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public abstract class OsVersionUtils {

    /**
     * 0 means not yet read, so a version that parses as 0 is read again on the next call.
     */
    private static float romVersion = 0;
    private static String osName = "";

    /**
     * On API 29 and above, asks the hidden android.os.FtBuild class for its name through
     * ReflectionUtil. Below that level, or when the lookup yields nothing, a fixed fallback name
     * is stored. After the first call the field is non-empty, so later calls skip reflection.
     */
    public static String getOsName() {
        if (TextUtils.isEmpty(osName)) {
            if (isAndroidQOrAbove()) {
                try {
                    Class<?> cls = ReflectionUtil.findClass("android.os.FtBuild");
                    if (cls != null) {
                        Method getOsName = ReflectionUtil.getAccessibleMethod(cls, "getOsName");
                        if (getOsName != null) {
                            Object name = ReflectionUtil.invokeSafely(getOsName, cls);
                            osName = name == null ? "" : String.valueOf(name);
                        }
                    }
                } catch (Exception e) {
                    EffectEngineLog.logError("OsVersionUtils", "getOsName error :" + e.getMessage());
                }
                if (TextUtils.isEmpty(osName)) {
                    osName = "Funtouch";
                }
            } else {
                osName = "Funtouch";
            }
        }
        return osName;
    }

    public static boolean isVos() {
        return "vos".equals(getOsName());
    }

    /**
     * Overseas builds need version 6 and the OS name check in isVos. Other builds need version 15.
     */
    public static boolean isRomVersionSupported() {
        if (EngineUtils.isOverseas()) {
            return isRomVersionAtLeast6();
        } else {
            return isRomVersionAtLeast15();
        }
    }
    public static boolean isAndroidQOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isRomVersionAtLeast6() {
        if (!EngineUtils.isOverseas()) {
            return false;
        }
        if (!isVos()) {
            return false;
        }
        // A parse failure stores 4.5, which is below every threshold checked in this class.
        if (romVersion == 0.0F) {
            try {
                romVersion = Float.parseFloat(ReflectionUtil.getRomVersion("4.5"));
            } catch (NumberFormatException ex) {
                EffectEngineLog.logError("OsVersionUtils", "isSystemRom14Version: " + ex.getMessage());
                romVersion = 4.5F;
            }
            EffectEngineLog.logDebug("OsVersionUtils", "osVersion: " + romVersion);
        }
        return Float.compare(romVersion, 6.0F) >= 0;
    }

    public static boolean isRomVersionAtLeast13() {
        try {
            // Unparsable version text becomes 0 in parseFloatSafely and so yields false.
            float version = parseFloatSafely(ReflectUtils2.getRomVersion("4.5"));
            return Float.compare(version, 13.0F) >= 0;
        } catch (NumberFormatException e) {
            return Float.compare(4.5F, 13.0F) >= 0;
        }
    }

    public static boolean isRomVersionAtLeast14() {
        if (romVersion == 0.0F) {
            try {
                romVersion = parseFloatSafely(ReflectUtils2.getRomVersion("4.5"));
            } catch (NumberFormatException ex) {
                EffectEngineLog.logError("OsVersionUtils", "isSystemRom14Version: " + ex.getMessage());
                romVersion = 4.5F;
            }
        }
        return Float.compare(romVersion, 14.0F) >= 0;
    }

    public static boolean isRomVersionAtLeast15() {
        if (romVersion == 0.0F) {
            try {
                romVersion = Float.parseFloat(ReflectionUtil.getRomVersion("4.5"));
            } catch (NumberFormatException ex) {
                romVersion = 4.5F;
            }
        }
        return Float.compare(romVersion, 15.0F) >= 0;
    }

    /**
     * Returns 0 for null or unparsable text instead of throwing. For example, "14.0" gives 14.0
     * and "abc" gives 0.
     */
    public static float parseFloatSafely(String text) {
        float floatNum = 0.0F;
        try {
            floatNum = Float.parseFloat(text);
        } catch (Exception ignored) {
        }
        return floatNum;
    }
}
