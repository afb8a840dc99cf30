/*
 * Holds two executors behind a lazily created singleton: a bounded pool with no queue and a
 * fixed-size pool with an unbounded queue. executeLimited and executeFixed ignore null runnables
 * and submit the rest. submit returns a Future that is dropped here, so an exception thrown by a
 * task is kept in that Future and not logged.
 */
package util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class: util.ThreadPoolManager
 */
public class ThreadPoolManager {

    private static final String TAG = "I";
    /**
     * 限制线程池
     */
    private ThreadPoolExecutor limitedPool;
    /**
     * 固定线程池
     */
    private ThreadPoolExecutor fixedPool;

    private volatile static ThreadPoolManager instance;

    private ThreadPoolManager() {
        // 获取系统核心数
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // 根据系统核心数计算线程池corePoolSize大小，至少2个，最多6个
        int calcPoolSize = cpuCount - 1;
        // 取核心线程数中中间值
        int corePoolSize = Math.max(2, Math.min(calcPoolSize, 6));
        // 拒绝策略
        RejectedExecutionHandler handler = this::onRejected;

        EffectEngineLog.logDebug(TAG, "Init Limited thread pool with core thread " + corePoolSize + ", max size 8, keep alive time 5s.");

        // A SynchronousQueue holds no tasks, so a task starts only if a thread is idle or fewer
        // than 8 exist; otherwise onRejected runs. Example: 8 cores give 7, capped to a core size
        // of 6, and 2 cores give 1, raised to 2.
        limitedPool = new ThreadPoolExecutor(corePoolSize, 8, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), handler);

        int fixedThreadPoolNum = cpuCount + 1;

        EffectEngineLog.logDebug(TAG, "Init Fixed thread pool with thread num" + fixedThreadPoolNum + ", keep alive time 20s.");
        // Core and maximum size are both cpuCount + 1, for example 9 on 8 cores. Because the queue
        // is unbounded, tasks wait instead of being rejected. The 20-second keep-alive does not
        // retire core threads, since allowCoreThreadTimeOut is not enabled.
        fixedPool = new ThreadPoolExecutor(fixedThreadPoolNum, fixedThreadPoolNum, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * 单一实例
     */
    public static ThreadPoolManager getInstance() {
        // Double-checked locking. The volatile field makes sure other threads see a fully
        // constructed manager.
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    private void onRejected(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // The rejected runnable is dropped without throwing, so submit still returns a Future that
        // never completes. The loop removes any tasks waiting in limitedPool's queue, which for a
        // SynchronousQueue normally has size 0.
        EffectEngineLog.logError(TAG, "rejectedExecution");
        if (limitedPool != null) {
            EffectEngineLog.logError(TAG, "Thread pool is full, must do something." + limitedPool.getQueue().size());
            for (Runnable r : limitedPool.getQueue()) {
                limitedPool.remove(r);
                EffectEngineLog.logError(TAG, "rejectedExecution remove");
            }
        }
    }

    /**
     * 执行
     */
    public void executeLimited(Runnable runnable) {
        if (runnable != null) {
            limitedPool.submit(runnable);
        }
    }

    /**
     * 执行
     */
    public void executeFixed(Runnable runnable) {
        if (runnable != null) {
            fixedPool.submit(runnable);
        }
    }


}
