package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.vivo.effectengine.data.updater.music.MusicPackages;

public abstract class DeviceUtils {

    /**
     * Returns 0 when the lookup throws, for example when the package is not installed, and logs
     * the error.
     */
    public static int getVersionCode(Context ctx, String packageName) {
        int versionCode = 0;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception error) {
            EffectEngineLog.logError("DeviceUtils", "Error = " + error.toString());
        }
        return versionCode;
    }

    public static String getVersionName(Context ctx, String packageName) {
        String versionName = "1.0.0.0";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception error) {
            error.printStackTrace();
        }
        return versionName;
    }

    /**
     * Empty means the type has not been resolved yet. Once getDeviceType stores a non-empty value,
     * nothing here clears it, so the lookup runs at most until it first succeeds or falls back.
     */
    private static String cachedDeviceType = "";

    public static String getDeviceType() {
        if (!TextUtils.isEmpty(cachedDeviceType)) {
            return cachedDeviceType;
        }

        try {
            // An empty or null answer, or any exception, stores "phone". So a failed lookup is
            // cached as well and is not retried.
            String deviceType = EngineUtils.invokeStaticStringMethod("android.util.FtDeviceInfo", "getDeviceType");
            EffectEngineLog.logDebug("DeviceUtils", "getDeviceType:" + deviceType);

            if (!TextUtils.isEmpty(deviceType)) {
                cachedDeviceType = deviceType;
            } else {
                cachedDeviceType = "phone";
            }

        } catch (Exception ex) {
            cachedDeviceType = "phone";
        }

        return cachedDeviceType;
    }

    public static boolean isFoldable() {
        return "foldable".equals(getDeviceType());
    }

    public static boolean isTablet() {
        return "tablet".equals(getDeviceType());
    }

    /**
     * Scans the running processes for the given pid and returns that process's uid as a string. It
     * returns "-1" when no process matches or the ActivityManager service is unavailable.
     */
    public static String getProcessUid(Context context, int pid) {
        int uid = -1;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    uid = appProcess.uid;
                    break;
                }
            }
        }
        return Integer.toString(uid);
    }

    /**
     * A uid shared by several packages resolves to the first package that MusicPackages
     * recognises, and otherwise to the first package listed. It returns null when the package
     * manager reports no packages.
     */
    public static String getPackageNameForUid(Context context, int uid) {
        String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
        if (packagesForUid != null) {
            if (1 == packagesForUid.length) {
                return packagesForUid[0];
            }

            for (String packageName : packagesForUid) {
                if (MusicPackages.isMusicPackage(packageName)) {
                    EffectEngineLog.logDebug("DeviceUtils", "getPackagesForUid name = " + packageName);
                    return packageName;
                }
            }

            return packagesForUid[0];
        }
        return null;
    }

    /**
     * A null configuration counts as landscape. Any other orientation value, including undefined,
     * counts as not landscape.
     */
    public static boolean isLandscape(Configuration configuration) {
        if (configuration == null) {
            return true;
        }

        if (configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }

        return true;
    }
}
