/*
 * Creates keyguard facades for a lock-screen type. getKeyguardFacade returns a new
 * FtKeyguardFacade whatever type is passed. getKeyguardFacadeTest returns one only for the two
 * listed type codes and null otherwise.
 */
package com.vivo.effectengine.facade;

import util.EffectEngineLog;

import android.content.Context;

public class KeyguardFacadeFactory {

    private static final String TAG = "KeyguardFacadeFactory";
    private static final boolean DEBUG = true;
    public static final int LOCK_SCREEN_ONLINE_ZK = -12;
    public static final int LOCK_SCREEN_FUNTOUCH = -13;

    /**
     * The type argument is not read, and the log line prints the constant rather than the type.
     */
    public static BaseKeyguardFacade getKeyguardFacade(Context context, IKeyguardCallback callback,
            int lockScreenType) {
        EffectEngineLog.logInfo(TAG, "getKeyguardFacade " + LOCK_SCREEN_FUNTOUCH);
        return new FtKeyguardFacade(context, callback);
    }

    public static BaseKeyguardFacade getKeyguardFacadeTest(Context context,
            IKeyguardCallback callback, int lockScreenType) {
        EffectEngineLog.logInfo(TAG, "getKeyguardFacadeTest " + lockScreenType);
        // Both -12 and -13 fall through to the same facade, while any other value, such as -14,
        // returns null.
        switch (lockScreenType) {
            case LOCK_SCREEN_ONLINE_ZK:
            case LOCK_SCREEN_FUNTOUCH:
                return new FtKeyguardFacade(context, callback);
            default:
                return null;
        }
    }
}
