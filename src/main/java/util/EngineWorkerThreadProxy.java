/*
 * Routes handler access to a private WorkerThreadHolder for widgets and to the shared
 * EngineWorkerThreadManager thread otherwise; the choice is fixed at construction. reset follows
 * the same route, so a reset on a non-widget proxy tears down the thread that every non-widget
 * proxy shares.
 */
package util;

import android.os.Handler;

/**
 * Description :WorkerThread代理类
 */
public class EngineWorkerThreadProxy {
    private static final String TAG = "EngineWorkerThreadProxy";

    private final boolean useWidgetThread;
    private WorkerThreadHolder widgetWorkerThread;

    /**
     * 创建WorkerThread代理类
     * @param isWidget 是否为widget, 如果是，那么需要创建WorkerThreadHolder， 不是则直接使用共享的EngineWorkerThreadManager
     */
    public EngineWorkerThreadProxy(boolean isWidget) {
        EffectEngineLog.logInfo(TAG, "EngineWorkerThreadProxy init " + isWidget);
        this.useWidgetThread = isWidget;
        if (isWidget) {
            widgetWorkerThread = new WorkerThreadHolder();
        }
    }

    public Handler getHandler() {
        if (!useWidgetThread) {
            return EngineWorkerThreadManager.getHandler();
        } else if (widgetWorkerThread == null) {
            EffectEngineLog.logError(TAG, "mWidgetEngineWorkerThread == null");
            return null;
        } else {
            return widgetWorkerThread.getHandler();
        }
    }

    public void reset() {
        if (!useWidgetThread) {
            EngineWorkerThreadManager.reset();
        } else if (widgetWorkerThread == null) {
            EffectEngineLog.logError(TAG, "mWidgetEngineWorkerThread == null");
        } else {
            widgetWorkerThread.reset();
        }
    }
}
