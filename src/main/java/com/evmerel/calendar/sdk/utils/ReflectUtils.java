/*
 * Resolves a class by name through ReflectUtils2, then either invokes a static method matched by
 * name and parameter types or calls a public constructor matching the given types.
 */
package com.evmerel.calendar.sdk.utils;

import java.lang.reflect.Method;

import util.EffectEngineLog;
import util.ReflectUtils2;

/**
 * Static calls and constructors by name; null when the class or member is missing or the call
 * fails.
 */
public class ReflectUtils {

    public static Object invokeStaticMethod(String className, String methodName, Class[] types, Object[] args) {
        Class clazz = ReflectUtils2.findClass(className);
        if (clazz == null) {
            return null;
        }
        Method method = ReflectUtils2.findMethod(clazz, methodName, types);
        // The null receiver is what makes this a static invocation.
        return ReflectUtils2.invokeMethodSafely(method, null, args);
    }

    /**
     * Takes args before types, the reverse of invokeStaticMethod.
     */
    public static Object newInstance(String className, Object[] args, Class[] types) {
        Class clazz = ReflectUtils2.findClass(className);
        if (clazz == null) {
            return null;
        }
        try {
            // getConstructor finds only public constructors, and any lookup failure or exception
            // thrown by the constructor is caught, logged and turned into null.
            return clazz.getConstructor(types).newInstance(args);
        } catch (Exception e) {
            EffectEngineLog.logError("ReflectUtils", "newInstance " + className + " failed: " + e.getMessage());
            return null;
        }
    }
}
