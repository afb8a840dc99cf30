/*
 * Reads the client uid and player state of an AudioPlaybackConfiguration. Each looks up the named
 * method on the object's runtime class with ReflectUtils2 and calls it through the
 * accessible-invoke helper. A missing method and a failed call both return -233, so callers cannot
 * tell the two apart.
 */
package com.vivo.effectengine.data.updater.music;

import util.EffectEngineLog;
import util.ReflectUtils2;

import android.media.AudioPlaybackConfiguration;

import java.lang.reflect.Method;

/**
 * 通过反射读取 AudioPlaybackConfiguration 的隐藏接口，失败时返回 -233
 */
public abstract class AudioPlaybackUtils {

    public static int getClientUid(AudioPlaybackConfiguration apc) {
        // The method is looked up again on every call, and nothing is cached. A null apc throws
        // here, outside the try.
        Method getClientUidMethod = ReflectUtils2.findMethod(apc.getClass(), "getClientUid");
        if (getClientUidMethod == null) {
            EffectEngineLog.logInfo("MediaUtils", " getClientUid is null");
            return -233;
        }
        try {
            // The cast unboxes the returned Object. A null or non-Integer result throws, is caught
            // below, and ends as -233.
            return (int) ReflectUtils2.invokeMethodAccessible(apc, getClientUidMethod);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable("MediaUtils", "getClientUid ", e);
        }
        return -233;
    }

    public static int getPlayerState(AudioPlaybackConfiguration apc) {
        Method m = ReflectUtils2.findMethod(apc.getClass(), "getPlayerState");
        if (m == null) {
            EffectEngineLog.logInfo("MediaUtils", " getPlayerState is null");
            return -233;
        }
        try {
            // Same unboxing as getClientUid, so a bad return type also becomes -233.
            return (int) ReflectUtils2.invokeMethodAccessible(apc, m);
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable("MediaUtils", "getPlayerState ", e);
        }
        return -233;
    }
}
