/*
 * Sends fault reports through the platform FFPMBuilder, taking every field from a Bundle laid out
 * by FfpmBundleBuilder. One lazily created instance is shared, but the reported version is a
 * static string, so each report carries whichever version was set last. reportScreenOffException
 * builds a level-5 bundle that holds the caller's stack trace and sends it through report.
 * Exceptions in either path are caught and logged instead of reaching the caller.
 */
package report;

import logging.StackTraceUtil;
import util.DeviceUtils;
import util.EffectEngineLog;

import android.content.Context;
import android.os.Bundle;

import vivo.app.ffpm.FFPMBuilder;

public class FfpmReporter {
    /**
     * Stays empty until setVersion runs. All callers share it, and writes to it are not
     * synchronized.
     */
    private static String version = "";
    private static volatile FfpmReporter instance;

    /**
     * Double-checked locking. The volatile field makes sure other threads see a fully constructed
     * instance.
     */
    public static FfpmReporter getInstance() {
        if (instance == null) {
            synchronized (FfpmReporter.class) {
                if (instance == null) {
                    instance = new FfpmReporter();
                }

            }
        }
        return instance;
    }

    private FfpmReporter() {
    }

    public static void setVersion(String versionName) {
        version = versionName;
    }

    public void report(Bundle bundle) {
        try {
            // A missing key reads as 0 for ints or null for strings, because Bundle returns these
            // defaults for absent entries.
            int level = bundle.getInt("level");
            int protocol = bundle.getInt("trouble");
            String subType = bundle.getString("subType");
            String reason = bundle.getString("reason");
            String expose = bundle.getString("expose");
            String expsrc = bundle.getString("expsrc");
            String exValue = bundle.getString("exValue");
            // The bundle's trouble value becomes the protocol argument, and exValue is attached as
            // extra data in slot 1.
            new FFPMBuilder(10137, version, level, protocol).setSubType(subType).setReason(reason).setExpose(expose).setExpsrc(expsrc)
                    .setExData(1, exValue).
                    buildAndRecord();
            EffectEngineLog.logError("FFPMReporter", "report FFPM: ,version: " + version + " , " + bundle.toString());
        } catch (Exception e) {
            EffectEngineLog.logError("FFPMReporter", "report FFPM fail as: " + e.getMessage());
        }
    }

    public void reportScreenOffException(Context context, String type, boolean isFullAodStyle) {
        try {
            // A new Throwable is created only to capture the current call stack, so the report
            // shows which path triggered it. It is never thrown.
            String logMessage = StackTraceUtil.getStackTraceString(new Throwable());
            String versionName = DeviceUtils.getVersionName(context, "com.vivo.effectengine");
            // Overwrites the shared version before reporting, so later calls to report also carry
            // this value.
            setVersion(versionName);
            // isFullAodStyle is appended directly after its label with no separator, so it reads
            // as "currentIsFullAodStyletrue" or "currentIsFullAodStylefalse".
            Bundle bundle = new FfpmBundleBuilder(5, 0)
                    .setSubType("10137_2")
                    .setExpose("com.vivo.effectengine")
                    .setExValue("Off screen power consumption ----- type:"
                            + type
                            + " ,versionName:" + versionName
                            + ", currentIsFullAodStyle" + isFullAodStyle
                            + " , message:"
                            + logMessage).toBundle();
            report(bundle);
        } catch (Exception e) {
            EffectEngineLog.logError("FFPMReporter", "reportScreenOffException ex:" + e.getMessage());
        }
    }
}
