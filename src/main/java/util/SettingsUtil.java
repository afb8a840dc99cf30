/*
 * Reads an integer system setting through the application context's content resolver. If the read
 * throws, it logs the error and returns defaultValue.
 */
package util;

import android.content.Context;
import android.provider.Settings;

/**
 * Class: util.SettingsUtil
 */
public abstract class SettingsUtil {
    private static final String TAG = "C";

    public static int getSystemInt(Context context, String name, int defaultValue) {
        try {
            return Settings.System.getInt(context.getApplicationContext().getContentResolver(), name, defaultValue);
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "putString e:" + e.getMessage());
        }
        return defaultValue;
    }
}
