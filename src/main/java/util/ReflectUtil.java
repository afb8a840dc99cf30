/*
 * Reflection helpers that read a static int field, read system properties through
 * android.os.SystemProperties.get, and call instance methods by name. Each public helper catches
 * failures, logs them and returns a default.
 */
package util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ReflectUtil {

    /**
     * Looks only at fields declared on className itself, not inherited ones. Any failure returns
     * -1, the same value a field holding -1 would give.
     */
    public static int getStaticIntField(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return (Integer) field.get(null);
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable("ReflectUtil", "getField Error : ", ex);
            return -1;
        }
    }

    /**
     * Also finds private methods, but only those declared directly on clazz; otherwise it throws
     * NoSuchMethodException.
     */
    private static Method getDeclaredMethodAccessible(Class clazz, String name, Class... cls) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, cls);
        method.setAccessible(true);
        return method;
    }

    /**
     * With an empty default, a missing property and a failed call both return an empty string.
     */
    public static String getSystemProperty(String key) {
        return getSystemPropertyWithDefault(key, "");
    }
    /**
     * Calls SystemProperties.get(key, defaultValue) by reflection. If the class or method cannot
     * be reached, it logs a warning and returns the default.
     */
    public static String getSystemPropertyWithDefault(String key, String defaultValue) {
        try {
            return (String) ReflectUtil.getDeclaredMethodAccessible(Class.forName("android.os.SystemProperties"),
                    "get", new Class[]{String.class, String.class}).invoke(null, key, defaultValue);
        } catch (Exception ex) {
            EffectEngineLog.logWarning("ReflectUtil", "getSystemProperties exception, e = " + ex);
            return defaultValue;
        }
    }

    /**
     * Returns null on any failure, and a null array calls the no-argument method. Otherwise
     * parameter types come from the arguments' runtime classes. An Integer argument will not match
     * an int parameter, and a null element fails. The object's class is searched first, then its
     * superclasses.
     */
    public static Object invokeMethod(Object obj, String methodName, Object... objArr) {
        try {
            Method declaredMethod = null;
            Class<?> cls = obj.getClass();
            if (objArr == null) {
                // Without an argument array, the lookup uses only the object's own class and skips
                // the superclass walk below.
                return getDeclaredMethodAccessible(cls, methodName).invoke(obj);
            }
            Class[] clsArr = new Class[objArr.length];
            for (int i = 0; i < clsArr.length; i++) {
                clsArr[i] = objArr[i].getClass();
            }
            // Climbs toward Object until a class declares a match. If none does, the loop ends
            // with cls null and null is returned.
            while (declaredMethod == null && cls != null) {
                try {
                    declaredMethod = getDeclaredMethodAccessible(cls, methodName, clsArr);
                } catch (NoSuchMethodException ignored) {
                    cls = cls.getSuperclass();
                }
            }
            return declaredMethod != null ? declaredMethod.invoke(obj, objArr) : null;
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable("ReflectUtil", "processFun", ex);
            return null;
        }
    }
}
