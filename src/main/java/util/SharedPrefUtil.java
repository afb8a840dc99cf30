/*
 * Stores string sets in three SharedPreferences files. The report list is in device-protected
 * storage, the report-failure list is in the given context's normal storage, and the widget list
 * is in the application's storage. The widget list is also copied to a separate file through
 * EngineUtils as "@ "-joined text, and getWidgetList reads that copy back when preferences return
 * an empty set or null. Writes use commit, which blocks until done and returns whether it
 * succeeded.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.vivo.effectengine.VivoEngineApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Class: util.SharedPrefUtil
 */
public abstract class SharedPrefUtil {

    public static Context getDeviceContext(Context context){
        // Device-protected storage can be read before the user first unlocks the device.
        return context.createDeviceProtectedStorageContext();
    }

    public static Set getReportList(Context context, String key, Set set) {
        return getDeviceContext(context)
                .getSharedPreferences("report_list_file", Context.MODE_PRIVATE)
                .getStringSet(key, set);
    }

    public static Set<String> getReportFailList(Context context, String key, Set<String> set) {
        return context
                .getSharedPreferences("report_resource_fail_list_file", Context.MODE_PRIVATE)
                .getStringSet(key, set);
    }

    public static Set getWidgetList(String key, Set set) {
        try {
            Context context = VivoEngineApplication.getInstance();
            Set value = context.getSharedPreferences("widget_list_file", Context.MODE_PRIVATE)
                    .getStringSet(key, set);
            // A non-empty set from preferences is returned as is. The file copy is read only when
            // preferences give an empty set or null.
            if (value != null && !value.isEmpty()) {
                return value;
            }
            if (value == null) {
                value = new HashSet();
            }
            // fall back to the copy saved in the file
            String valueStr = EngineUtils.getStringFromFile(key, "widget_list_file");
            if (!TextUtils.isEmpty(valueStr)) {
                // Example: stored text "a@ b" splits into "a" and "b", which are added to value,
                // so an entry already there is not repeated.
                String[] keyValue = valueStr.split("@ ");
                for (String s : keyValue) {
                    value.add(s);
                }
            }
            EffectEngineLog.logInfo("SharedPrefUtils", "getWidgetListSPValue : " + value);
            return value;
        } catch (Exception e) {
            EffectEngineLog.logError("SharedPrefUtils", "getWidgetListSPValue : " + e.getMessage());
        }
        // Reached only after an exception. It returns a new empty set rather than the caller's
        // default.
        return new HashSet();
    }

    public static boolean putReportList(Context context, String key, Set<String> set) {
        SharedPreferences.Editor editor = getDeviceContext(context)
                .getSharedPreferences("report_list_file", Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, set);
        return editor.commit();
    }

    public static boolean putReportFailList(Context context, String key, Set<String> set) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("report_resource_fail_list_file", Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, set);
        return editor.commit();
    }

    public static boolean putWidgetList(String key, Set<String> set) {
        boolean commit = false;
        try {
            SharedPreferences.Editor editor = VivoEngineApplication.getInstance().getSharedPreferences(
                    "widget_list_file", Context.MODE_PRIVATE).edit();
            editor.putStringSet(key, set);
            commit = editor.commit();
            // The file copy is written after the commit, whatever its result. Its "@ " separator
            // must match the split in getWidgetList. If set is null, join throws here after the
            // commit, and the method returns the commit result.
            EngineUtils.saveString(key, String.join("@ ", set), "widget_list_file");
        } catch (Exception e) {
            EffectEngineLog.logError("SharedPrefUtils", "putWidgetListSPValue : " + e.getMessage());
        }
        return commit;
    }

}
