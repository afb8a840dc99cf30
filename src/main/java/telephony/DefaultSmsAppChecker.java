/*
 * Finds the device's default SMS app by calling Telephony.Sms.getDefaultSmsPackage through
 * reflection, and reports whether it equals one fixed package name.
 */
package telephony;

import util.EffectEngineLog;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public abstract class DefaultSmsAppChecker {

    /**
     * 默认短信应用
     */
    private static String queryDefaultSmsPackage(Context context) {
        try {
            Class<?> classSms = Class.forName("android.provider.Telephony$Sms");
            Method methodGetDefault = classSms.getDeclaredMethod("getDefaultSmsPackage",Context.class);
            // The target method is static, so invoke ignores the class object passed as receiver.
            return (String) methodGetDefault.invoke(classSms,context);
        } catch (Exception e) {
            // Any lookup or invocation failure is logged and turns into a null result.
            EffectEngineLog.logError("TelephonyUtil","getDefaultSmsPackage error >>" + e.getMessage());
        }
        return null;
    }

    /**
     * Google 信息应用
     */
    public static boolean shouldLaunchMms(Context context) {
        try {
            String defaultPackage = queryDefaultSmsPackage(context);
            // TextUtils.equals accepts null, so a failed lookup compares unequal and the method
            // returns false.
            boolean googleMessages = TextUtils.equals(defaultPackage, "com.google.android.apps.messaging");
            if (googleMessages){
                return true;
            }
        } catch (Exception e) {
            EffectEngineLog.logError("TelephonyUtil","check shouldLaunchMms fail: " + e.getMessage());
        }
        return false;
    }
}
