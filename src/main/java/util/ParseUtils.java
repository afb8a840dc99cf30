/*
 * Wraps the standard parse methods so that bad input gives false or 0 instead of an exception.
 * Example: parseInt("12a") and parseInt(null) both return 0, and parseBoolean accepts "TRUE" in
 * any letter case.
 */
package util;

public abstract class ParseUtils {
    public static boolean parseBoolean(String text) {
        boolean isBoolean = false;
        try {
            isBoolean = Boolean.parseBoolean(text);
        } catch (Exception ignored) {
        }
        return isBoolean;
    }

    public static float parseFloat(String text) {
        float floatNum = 0;
        try {
            floatNum = Float.parseFloat(text);
        } catch (Exception ignored) {
        }
        return floatNum;
    }

    public static int parseInt(String text) {
        int intNum = 0;
        try {
            intNum = Integer.parseInt(text);
        } catch (Exception ignored) {
        }
        return intNum;
    }
}
