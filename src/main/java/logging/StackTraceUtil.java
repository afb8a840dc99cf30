/*
 * Thin static wrappers that pass each tag and message straight to android.util.Log at a fixed
 * priority and keep no state. The log-prefixed methods call the short-named ones, so both naming
 * styles end in the same Log call.
 */
package logging;

import android.util.Log;

/**
 * Log backend under EffectEngineLog and the calendar and screen-time code: writes to android.util.Log.
 * Offers both naming styles the callers use (debug/warn... and logDebug/logWarning...).
 */
public final class StackTraceUtil {
    /**
     * The private constructor leaves only the static methods usable.
     */
    private StackTraceUtil() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debugWithThrowable(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Writes exactly what the three-argument error overload writes.
     */
    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        warn(tag, msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    /**
     * Goes through the three-argument error, so the throwable's stack trace is logged with the
     * message at error priority.
     */
    public static void logException(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
