/*
 * Builds and dispatches intents and broadcasts for the engine's widgets and for jumps into other
 * apps. Widget types 1, 2 and 3 each map to one provider class and one update action.
 * updateAllWidgets sends a self-update broadcast to each of the three providers, and the update
 * helpers decide whether to call it from meta-data read from the installed theme package.
 * installApkOrOpenStore first tries installSystemApk, which can fall back to a path that
 * getUninstallSysAppPath reads by reflection, and opens the app store detail page when no install
 * can be started. Every method is static and keeps no state.
 */
package util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cymerio.secure.screentimeusagestats.TimeManagerUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class IntentJumpUtils {
    /**
     * Tag passed to every log call in this class.
     */
    public static final String TAG = "t";

    /**
     * Returns true only when getPackageInfo succeeds. A null context, a null or empty name, or any
     * exception, such as an unknown package, yields false.
     */
    public static boolean isPackageInstalled(Context packageContext, String packageName) {
        boolean isInstalled = false;
        if (packageContext != null && !TextUtils.isEmpty(packageName)) {
            try {
                packageContext.getPackageManager().getPackageInfo(packageName, 0);
                isInstalled = true;
            } catch (Exception ignored) {
            }
        }
        return isInstalled;
    }

    /**
     * Types 1, 2 and 3 select the 2x2, 4x2 and 4x4 update actions. Any other type returns an empty
     * string.
     */
    public static String getWidgetAction(int type) {
        if (type == 1) {
            return "com.vivo.effectengine.widget.action.update2x2";
        } else if (type == 2) {
            return "com.vivo.effectengine.widget.action.update4x2";
        } else if (type == 3) {
            return "com.vivo.effectengine.widget.action.update4x4";
        }
        return "";
    }

    /**
     * Uses the same type numbering as getWidgetAction. For an unknown type, sendWidgetSelfUpdate
     * and sendWidgetMessage still put the returned empty class name into a ComponentName.
     */
    public static String getWidgetProvider(int type) {
        if (type == 1) {
            return "com.vivo.effectengine.widget.Widget2x2Provider";
        } else if (type == 2) {
            return "com.vivo.effectengine.widget.Widget4x2Provider";
        } else if (type == 3) {
            return "com.vivo.effectengine.widget.Widget4x4Provider";
        }
        return "";
    }

    /**
     * Only builds a VIEW intent for a custom-scheme URI; the caller must start it.
     */
    public static Intent getHealthSettingsIntent() {
        Intent intent = new Intent("android.intent.action.VIEW");
        Uri uri = Uri.parse("sporthealth://health-h5.example/openApp?to=setting");
        intent.setData(uri);
        return intent;
    }

    /**
     * If the theme package is installed and its widget-support meta-data is at least 1, widgets
     * are refreshed only when maxWidgetVersion exceeds the engine package's version meta-data;
     * otherwise they are always refreshed. Example: with support 1 and engine version 3,
     * maxWidgetVersion 4 refreshes and maxWidgetVersion 3 does not.
     */
    public static void updateWidgetsIfNeeded(Context context, int maxWidgetVersion) {
        if (EngineUtils.isPackageInstalled(context, "com.evmerel.theme")
                && EngineUtils.getIntMetaData(context.getPackageManager(), "com.evmerel.theme",
                "theme_support_widget") >= 1) {
            if (maxWidgetVersion > EngineUtils.getIntMetaData(context.getPackageManager(), "com.vivo.effectengine",
                "com.vivo.effectengine.version")) {
                updateAllWidgets(context);
            }
        } else {
            updateAllWidgets(context);
        }
    }

    /**
     * Unlike updateWidgetsIfNeeded, this does nothing unless the theme package is installed and
     * reports widget support.
     */
    public static void updateWidgetsIfThemeSupports(Context context) {
        if (EngineUtils.isPackageInstalled(context, "com.evmerel.theme")
                && EngineUtils.getIntMetaData(context.getPackageManager(), "com.evmerel.theme",
                "theme_support_widget") >= 1) {
            updateAllWidgets(context);
        }
    }

    /**
     * Targets an explicit activity in the theme package. param becomes the resId extra, mResType
     * the resType extra, mThemeType the useStat extra and str the pkgId extra.
     */
    public static Intent createWidgetJumpIntent(String param, int mThemeType, int mResType, String str) {
        Intent intent = new Intent();
        intent.setAction("com.evmerel.theme.widget.jump.work");
        intent.setClassName("com.evmerel.theme", "com.evmerel.theme.widgets.WidgetJumpWorkActivity");
        intent.putExtra("resId", param);
        intent.putExtra("resType", mResType);
        intent.putExtra("useStat", mThemeType);
        intent.putExtra("pkgId", str);
        intent.setFlags(335544320);
        return intent;
    }

    /**
     * Calls the hidden PackageManager method getUninstallSysAppMap by reflection and looks pkgName
     * up in the returned map. The single null argument makes invokeMethodAccessible call it with
     * no arguments. Returns an empty string when the manager or the method is missing, when the
     * result is not a map, or on any exception. Returns null when the map has no entry for
     * pkgName.
     */
    public static String getUninstallSysAppPath(Context context, String pkgName) {
        String apkPath = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return apkPath;
            }
            Method method = ReflectUtils2.findMethod(PackageManager.class, "getUninstallSysAppMap", new Class[0]);
            EffectEngineLog.logInfo(TAG, "getUninstallSysAppMap method = " + method);
            if (method == null) {
                return apkPath;
            }
            // Any result that is not a HashMap, including null, falls through to return the empty
            // path.
            Object resultMap = ReflectUtils2.invokeMethodAccessible(packageManager, method, new Object[]{null});
            if (resultMap instanceof HashMap) {
                HashMap<String, ?> hashMap = (HashMap<String, ?>) resultMap;
                EffectEngineLog.logInfo(TAG, "getUninstallSysAppMap hashmap = " + hashMap);
                if (hashMap == null) {
                    return apkPath;
                }
                apkPath = (String) hashMap.get(pkgName);
                EffectEngineLog.logInfo(TAG, "getUninstallSysAppMap apkPath = " + apkPath);
                return apkPath;
            }
            return apkPath;
        } catch (Exception ex) {
            EffectEngineLog.logDebug(TAG, "getUninstallSysAppMap failed");
            return apkPath;
        }
    }

    /**
     * Explicit VIEW intent for a weather settings screen; the caller starts it.
     */
    public static Intent createWeatherSettingsIntent() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName("com.vivo.weather", "com.vivo.weather.WeatherSettings");
        intent.setFlags(335544320);
        return intent;
    }

    /**
     * Returns false for a null context, when neither apkPath nor the stored path of the
     * uninstalled system app names an existing file, or when the install cannot be started.
     */
    public static boolean installSystemApk(Context context, String apkPath, String pkgName) {
        if (context == null) {
            return false;
        }
        try {
            File fileApk = new File(apkPath);
            if (!fileApk.exists()) {
                // Fall back to the stored apk of an uninstalled system app
                String storedApkPath = getUninstallSysAppPath(context, pkgName);
                // A null path from getUninstallSysAppPath makes this File constructor throw a
                // NullPointerException, which the catch turns into false.
                fileApk = new File(storedApkPath);
                if (!fileApk.exists()) {
                    return false;
                }
                // Reassigned so that the log line, the install URI and the error message below all
                // use the path that was actually found.
                apkPath = storedApkPath;
            }
            EffectEngineLog.logInfo(TAG, "installSystemApk apkFile path = " + apkPath);
            File apkFile = new File(apkPath);
            if (!apkFile.exists()) {
                return false;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(335544320 | 536870912);
            intent.putExtra("system_install", true);

            // The data is a file URI for the existing apk, and the MIME type is looked up from the
            // "apk" extension in the platform table.
            intent.setDataAndType(Uri.fromFile(apkFile), MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk"));
            context.startActivity(intent);
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, "installSystemApk : path:" + apkPath + ", ex:" + ex.getMessage());
            return false;
        }
        // Reaching this line only means startActivity returned. It says nothing about whether
        // installation succeeded.
        return true;
    }
    /**
     * The store fallback runs whenever installSystemApk returns false. That includes a null
     * context, which jumpToAppStoreDetail then ignores.
     */
    public static void installApkOrOpenStore(Context context, String pkgName, String apkPath) {
        if (!installSystemApk(context, apkPath, pkgName)) {
            jumpToAppStoreDetail(context, pkgName);
        }
    }
    /**
     * Builds a market-scheme URI with authority "details" and an id query parameter, addressed to
     * the store package. A param map turns off auto-download and identifies the caller by its
     * package name and a version number. Failures, such as no activity handling the intent, are
     * only logged at debug level.
     */
    public static void jumpToAppStoreDetail(Context context, String pkgName) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent();
            Uri uri = new Uri.Builder().scheme("market").
                    authority("details").appendQueryParameter("id", pkgName).build();

            intent.setPackage("com.evmerel.appstore");
            intent.setData(uri);
            intent.setFlags(335544320 | 536870912);
            HashMap<String, String> params = new HashMap<>();
            params.put("is_auto_down", "false");
            String packageName = context.getPackageName();
            params.put("th_name", packageName);
            // The version is a fixed literal, not read from the package manager.
            String versionStr = Integer.toString(75100);
            params.put("th_version", versionStr);
            intent.putExtra("param", params);
            context.startActivity(intent);
        } catch (Exception ex) {
            EffectEngineLog.logDebug(TAG, "jumpToAppStoreDetail, ex:" + ex.getMessage());
        }
    }
    /**
     * Sends jsonString as the widgetMessage extra, with isDefault set, to the provider for type,
     * using that type's update action. The message is logged at error level before it is sent.
     */
    public static void sendWidgetMessage(Context context, int type, String jsonString) {
        EffectEngineLog.logError(TAG, "IntentJumpUtils sendBroadcast : type:" + type + ", jsonString:" + jsonString);
        String provider = getWidgetProvider(type);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.vivo.effectengine", provider));
        intent.putExtra("widgetMessage", jsonString);
        intent.putExtra("isDefault", true);
        intent.setAction(getWidgetAction(type));
        context.sendBroadcast(intent);
    }

    /**
     * Sends one self-update broadcast per widget type, in the order 1, 2, 3.
     */
    public static void updateAllWidgets(Context context) {
        sendWidgetSelfUpdate(context, 1);
        sendWidgetSelfUpdate(context, 2);
        sendWidgetSelfUpdate(context, 3);
    }
    /**
     * Explicit broadcast to the engine package's provider for type; it carries no extras.
     */
    public static void sendWidgetSelfUpdate(Context context, int type) {
        String provider = getWidgetProvider(type);
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.vivo.effectengine", provider);
        intent.setComponent(componentName);
        intent.setAction("com.vivo.effectengine.widget_self_update.action");
        context.sendBroadcast(intent);
    }
    /**
     * A null context is logged and ignored; otherwise TimeManagerUtils starts the activity.
     */
    public static void openTimeManager(Context context) {
        if (context == null) {
            EffectEngineLog.logDebug(TAG, "startTimeManagerActivity,context is null.");
            return;
        }
        TimeManagerUtils.startTimeManagerActivity(context);
    }
}
