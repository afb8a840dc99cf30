/*
 * Keeps one process-wide HandlerThread at maximum priority, plus its Handler, created lazily by
 * the first getHandler call under sSThreadLock using double-checked volatile fields. reset drops
 * pending messages, quits the thread and clears both fields. The next getHandler then builds a
 * fresh thread with the next name suffix, for example EngineWorkerThread0 and then
 * EngineWorkerThread1.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Description :Engine 统一管理Worker线程
 */

public abstract class EngineWorkerThreadManager {
    private static final String TAG = "EngineWorkerThread";

    private static final Object sSThreadLock = new Object();

    /**
     * Used only to give each newly created thread a distinct name.
     */
    private static int sHThreadCount = 0;
    private static volatile HandlerThread sHThread;

    private static volatile Handler sHandler;

    public static Handler getHandler() {
        // sHandler is read into a local once, so a concurrent reset cannot turn the returned value
        // into null after the check.
        Handler handler = sHandler;
        if (sHThread == null || handler == null) {
            synchronized (sSThreadLock) {
                if (sHThread == null) {
                    String name = TAG + sHThreadCount;
                    sHThread = new HandlerThread(name);
                    EffectEngineLog.logInfo(TAG, "create " + TAG + " = " + name);
                    sHThread.setPriority(Thread.MAX_PRIORITY);
                    sHThread.start();
                    sHThreadCount++;
                }

                if (sHandler == null) {
                    sHandler = new Handler(sHThread.getLooper());
                    EffectEngineLog.logInfo(TAG, "getHandler-->sHandler = " + sHandler.hashCode());
                }
                handler = sHandler;
            }
        }
        return handler;
    }

    /**
     * 清空消息队列并退出线程
     */
    public static void reset() {
        EffectEngineLog.logDebug(TAG, "reset");
        synchronized (sSThreadLock) {
            if (null != sHandler) {
                EffectEngineLog.logInfo(TAG, "reset-->sHandler = " + sHandler.hashCode());
                sHandler.removeCallbacksAndMessages(null);
                sHandler = null;
            }

            if (null != sHThread) {
                EffectEngineLog.logInfo(TAG, "reset-->sHThread = " + sHThread.hashCode());
                sHThread.quit();
                sHThread = null;
            }
        }
    }
}
