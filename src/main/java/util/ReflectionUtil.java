/*
 * Reaches hidden platform APIs through reflection. It reads system properties through
 * android.os.SystemProperties and the ROM version through android.os.FtBuild, and falls back to a
 * system property when that lookup gives nothing. The helpers find classes and methods and invoke
 * them, and most failures come back as null plus a log line rather than as an exception. A
 * property whose key starts with "ro." is cached in a static map after it is first read.
 */
package util;

import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Class: util.ReflectionUtil
 */
public abstract class ReflectionUtil {
    /**
     * Raw maps with no synchronization. cachedProperties holds property values keyed by property
     * name.
     */
    private static HashMap cachedProperties = new HashMap();
    private static HashMap propertyCache = new HashMap();

    /**
     * getDeclaredMethod finds only methods declared on clazz itself, private ones included, and
     * not inherited ones. setAccessible lifts the access check. A missing method throws
     * NoSuchMethodException to the caller.
     */
    public static Method getAccessibleMethod(Class clazz, String methodName, Class... parameterTypes) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        String ret = defaultValue;

        // On a cache hit the cached value is returned at once, even if a different defaultValue is
        // passed this time.
        if (cachedProperties != null && cachedProperties.containsKey(key)) {
            ret = (String) cachedProperties.get(key);
            return ret;
        }

        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Class[] paramTypes = {String.class, String.class};
            Method method = getAccessibleMethod(clazz, "get", paramTypes);

            ret = (String) method.invoke(null, key, defaultValue);

            // Only "ro." keys are cached, because those properties are read-only once set. If
            // reflection fails, ret stays defaultValue and nothing is cached.
            if (cachedProperties != null && key.startsWith("ro.")) {
                cachedProperties.put(key, ret);
            }
        } catch (Exception e) {
            EffectEngineLog.logError("ReflectionUnit", "getSystemProperties exception, e = "
                    + e.getMessage());
        }

        return ret;
    }

    public static String getRomVersion(String defaultValue) {
        String version = null;

        try {
            Class clazz = findClass("android.os.FtBuild");
            if (clazz != null) {
                // Any exception here, including a missing class or method, is swallowed without
                // logging and leaves version null.
                Method method = getAccessibleMethod(clazz, "getRomVersion");
                if (method != null) {
                    version = (String) invokeSafely(method, clazz);
                }
            }
        } catch (Exception e) {
        }

        // Falls back to the property when FtBuild gave null or an empty string, so the result may
        // end up being defaultValue.
        if (TextUtils.isEmpty(version)) {
            version = getSystemProperty("ro.vivo.os.version", defaultValue);
        }

        return version;
    }

    /**
     * A null method and an exception from invoke both return null, so callers cannot tell a null
     * result from a failure.
     */
    public static Object invokeSafely(Method method, Object object, Object... parameters) {
        if (method == null) {
            return null;
        }

        try {
            return method.invoke(object, parameters);
        } catch (Exception e) {
            EffectEngineLog.logError("ReflectionUnit", "Unexpected error while invoking " + method + e.getMessage());
        }

        return null;
    }

    public static Class findClass(String className) {
        try {
            // A missing class returns null without a log entry. Other exceptions are logged and
            // also return null.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
            EffectEngineLog.logError("ReflectionUnit", "Unexpected error while finding class " + className + e.getMessage());
        }

        return null;
    }

    /**
     * getMethod finds only public methods, inherited ones included, unlike getAccessibleMethod.
     * NoSuchMethodError is caught as well, so that failure also returns null.
     */
    public static Method findMethod(Class clazz, String methodName, Class<?>... parameterTypes) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
        } catch (Exception e) {
            EffectEngineLog.logError("ReflectionUnit", "Unexpected error while finding method " + methodName + e.getMessage());
        } catch (NoSuchMethodError e) {
            return null;
        }
        return null;
    }
}
