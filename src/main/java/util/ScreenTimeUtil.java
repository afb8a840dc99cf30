/*
 * Thin wrappers over a screen-time statistics library. One returns total used time, with a null
 * helper giving 0; the other reports whether the time-manager feature is on.
 */
package util;

import android.content.Context;

import com.cymerio.secure.screentimeusagestats.TimeManagerUtils;
import com.cymerio.secure.screentimeusagestats.TimeStatsHelper;

import java.util.Objects;

/**
 * Class: util.ScreenTimeUtil
 */
public abstract class ScreenTimeUtil {
    public static long getTotalUsedTime(TimeStatsHelper timeStatsHelper) {
        return Objects.isNull(timeStatsHelper) ? 0 : timeStatsHelper.getTotalUsedTime();
    }

    public static Boolean isTimeManagerOpen(Context context) {
        return TimeManagerUtils.isTimeManagerFunctionOpen(context);
    }
}
