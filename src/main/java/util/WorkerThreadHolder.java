/*
 * Starts one background HandlerThread per holder on first use and hands out a Handler bound to its
 * Looper. reset removes pending work, quits the thread and clears both fields, so the next
 * getHandler starts a new thread. threadCount is static, so names run WidgetEngineWorkerThread0, 1
 * and so on across all holders.
 */
package util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Class: util.WorkerThreadHolder
 */
public class WorkerThreadHolder {
    private static int threadCount = 0;
    private volatile HandlerThread thread = null;
    private volatile Handler handler = null;
    private final Object lock = new Object();

    public WorkerThreadHolder() {
    }

    public Handler getHandler() {
        Handler result = handler;
        // The fast path reads the volatile fields without locking. Only a miss takes the lock and
        // checks both fields again.
        if (thread == null || result == null) {
            synchronized (lock) {
                if (thread == null) {
                    String workerThreadName = "WidgetEngineWorkerThread" + threadCount;
                    thread = new HandlerThread(workerThreadName);
                    EffectEngineLog.logInfo("WidgetEngineWorkerThread", "create WidgetEngineWorkerThread = " + workerThreadName);
                    // 10 is Thread.MAX_PRIORITY.
                    thread.setPriority(10);
                    thread.start();
                    threadCount++;
                }
                if (handler == null) {
                    // getLooper waits until the started thread has prepared its Looper, which is
                    // why the thread must be started first.
                    handler = new Handler(thread.getLooper());
                    EffectEngineLog.logInfo("WidgetEngineWorkerThread", "getHandler-->sHandler = " + handler.hashCode());
                }
                result = handler;
            }
        }
        return result;
    }

    public void reset() {
        EffectEngineLog.logDebug("WidgetEngineWorkerThread", "reset");
        synchronized (lock) {
            if (handler != null) {
                EffectEngineLog.logInfo("WidgetEngineWorkerThread", "reset-->sHandler = " + handler.hashCode());
                // A null token removes every pending callback and message before the thread quits.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            if (thread != null) {
                EffectEngineLog.logInfo("WidgetEngineWorkerThread", "reset-->sHThread = " + thread.hashCode());
                thread.quit();
                thread = null;
            }
        }
    }
}
