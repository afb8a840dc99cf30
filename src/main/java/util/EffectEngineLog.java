/*
 * Routes the engine's log output through StackTraceUtil, prefixing each tag with "EffectEngine|"
 * and appending a shared extra-info string in parentheses to each message. Debug output is gated
 * by a flag computed once when the class loads. Error, info, verbose and warning output is never
 * gated.
 */
package util;

import logging.StackTraceUtil;

public abstract class EffectEngineLog {
    /**
     * Computed once when the class loads, so later changes to either property are not seen. A
     * property read that fails yields an empty string, which counts as disabled.
     */
    public static final boolean debugEnabled = "yes".equals(ReflectUtil.getSystemProperty("persist.sys.log.ctrl"))
            || "true".equals(ReflectUtil.getSystemProperty("debug.funtouchuie"));
    /**
     * Shared by every logging call in the process and replaced through setExtraInfo.
     */
    private static String extraInfo = "";

    public static void logDebug(String tagModule, String msg) {
        if (debugEnabled)
            StackTraceUtil.debug("EffectEngine|" + tagModule, appendExtraInfo(msg));
    }

    public static void logDebugWithThrowable(String tagModule, String msg, Throwable throwable) {
        if (debugEnabled)
            StackTraceUtil.debugWithThrowable("EffectEngine|" + tagModule, appendExtraInfo(msg), throwable);
    }

    public static void logError(String tagModule, String msg) {
        StackTraceUtil.error("EffectEngine|" + tagModule, appendExtraInfo(msg));
    }

    /**
     * Short alias that forwards to logError unchanged.
     */
    public static void e(String tagModule, String msg) {
        logError(tagModule, msg);
    }

    public static void logErrorWithThrowable(String tagModule, String msg, Throwable throwable) {
        StackTraceUtil.errorWithThrowable("EffectEngine|" + tagModule, appendExtraInfo(msg), throwable);
    }

    public static void logInfo(String tagModule, String msg) {
        StackTraceUtil.info("EffectEngine|" + tagModule, appendExtraInfo(msg));
    }

    public static void setExtraInfo(String extraInfo) {
        EffectEngineLog.extraInfo = extraInfo;
    }

    public static void logVerbose(String tagModule, String msg) {
        StackTraceUtil.verbose("EffectEngine|" + tagModule, appendExtraInfo(msg));
    }

    public static void logWarning(String tagModule, String msg) {
        StackTraceUtil.warn("EffectEngine|" + tagModule, appendExtraInfo(msg));
    }
    /**
     * Example: origin "load done" with extraInfo "id=3" gives "load done(id=3)". A null extraInfo
     * is printed as "null" by string concatenation.
     */
    private static String appendExtraInfo(String origin) {
        return origin + "(" + extraInfo + ")";
    }
}
