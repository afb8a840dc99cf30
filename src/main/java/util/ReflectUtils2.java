/*
 * Reflection helpers that read system properties, find and call possibly hidden methods, load
 * classes by name and read the ROM version. Properties whose keys start with "ro." are cached in a
 * static map for the life of the process. getRomVersion falls back from a hidden build class to
 * one such cached property. Every public helper logs or ignores failures and returns null or the
 * caller's default instead of throwing, except getDeclaredMethodAccessible.
 */
package util;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public abstract class ReflectUtils2 {
    /**
     * Keyed by property name. It is only filled for read-only keys and never emptied, so each such
     * value is read once per process.
     */
    private static HashMap sPropertyCache = new HashMap();

    /**
     * Passes defaultValue both to the platform getInt call and as the result when the reflective
     * call fails.
     */
    public static int getSystemPropertyInt(String key, int defaultValue) {
        int value = defaultValue;
        try {
            Method getIntMethod = getDeclaredMethodAccessible(
                    Class.forName("android.os.SystemProperties"), "getInt",
                    new Class[]{String.class, int.class});
            value = (int) getIntMethod.invoke(null, key, defaultValue);
        } catch (Exception ex) {
            EffectEngineLog.logWarning("ReflectUtils", "getIntSystemProperties exception, e = "
                    + ex.getMessage());
        }
        return value;
    }

    /**
     * Tries public methods, including inherited ones, first and then any method declared directly
     * on clazz. Each failed attempt is logged at error level, so a method found only in the second
     * step still logs one error.
     */
    public static Method findMethod(Class clazz, String str, Class... args) {
        Method method = null;
        try {
            method = clazz.getMethod(str, args);
        } catch (Exception exception1) {
            EffectEngineLog.logErrorWithThrowable("ReflectUtils", "getMethod: ", exception1);
            try {
                method = clazz.getDeclaredMethod(str, args);
            } catch (Exception exception2) {
                EffectEngineLog.logErrorWithThrowable("ReflectUtils", "getMethod: ", exception2);
            }
        }
        return method;
    }

    public static Method getDeclaredMethodAccessible(Class clazz, String name, Class... classArr) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, classArr);
        method.setAccessible(true);
        return method;
    }

    /**
     * Example: the first call for "ro.x" reads the platform and stores the value. Later calls
     * return that stored value even if they pass a different default. Keys without the "ro."
     * prefix are read on every call.
     */
    public static String getCachedSystemProperty(String key, String defaultValue) {
        if (sPropertyCache != null && sPropertyCache.containsKey(key)) {
            return (String) sPropertyCache.get(key);
        }
        String value = defaultValue;
        try {
            Method method = getDeclaredMethodAccessible(Class.forName("android.os.SystemProperties"),
                    "get", new Class[]{String.class, String.class});
            value = (String) method.invoke(null, key, defaultValue);
            // Only read-only properties are cached
            if (sPropertyCache != null && key.startsWith("ro.")) {
                sPropertyCache.put(key, value);
            }
        } catch (Exception ex) {
            EffectEngineLog.logError("ReflectUtils", "getSystemProperties exception, e = "
                    + ex.getMessage());
        }
        return value;
    }
    /**
     * Prefers the getRomVersion result of the hidden build class. Any failure, or a null or empty
     * result, falls back to the cached version property with defaultValue.
     */
    public static String getRomVersion(String defaultValue) {
        String key = "";
        try {
            Class<?> cls = findClass("android.os.FtBuild");
            if (cls != null) {
                Method method = getDeclaredMethodAccessible(cls, "getRomVersion");
                if (method != null) {
                    key = (String) invokeMethodSafely(method, cls);
                }
            }
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(key)) {
            key = getCachedSystemProperty("ro.vivo.os.version", defaultValue);
        }
        return key;
    }
    /**
     * Unlike invokeMethodAccessible, this does not make the method accessible and passes args
     * through unchanged.
     */
    public static Object invokeMethodSafely(Method method, Object obj, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(obj, args);
        } catch (Exception e) {
            EffectEngineLog.logError("ReflectUtils", "Unexpected error while invoking " +
                    method + e.getMessage());
            return null;
        }
    }

    /**
     * Forces accessibility before the call so that private and hidden methods can be invoked.
     */
    public static Object invokeMethodAccessible(Object obj, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            method.setAccessible(true);
            // A single null argument means the method takes no arguments
            if (args == null || args.length == 0 || (1 == args.length && args[0] == null)) {
                return method.invoke(obj);
            }
            return method.invoke(obj, args);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable("ReflectUtils", "invokeMethod: ", e);
            return null;
        }
    }

    /**
     * A missing class returns null without logging; other failures while loading are logged and
     * also return null.
     */
    public static Class findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {
        } catch (Exception e) {
            EffectEngineLog.logError("ReflectUtils", "Unexpected error while finding class " +
                    className + e.getMessage());
        }
        return null;
    }
}
