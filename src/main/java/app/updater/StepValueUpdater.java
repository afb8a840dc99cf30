/*
 * Polls today's step count from the step provider every 2000 ms on the engine worker thread and
 * writes it to the steps_value lock-screen variable. resume starts polling only when steps_value
 * is tracked, and pause stops it. Each successful updateSteps reschedules itself.
 */
package app.updater;

import app.engine.data.DoubleVariable;
import app.engine.data.LockScreenVariable;

import util.EffectEngineLog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.vivo.datashare.sport.query.StepQueryManager;
import com.vivo.datashare.sport.query.stepImpl.IStepProvider;
import com.vivo.effectengine.EngineWidgetRoot;

public class StepValueUpdater extends BaseUpdater  {
    private static String TAG = "StepValueUpdate";
    private DoubleVariable stepVar;
    private EngineWidgetRoot widgetRoot;
    private int stepCount = 0;
    private IStepProvider stepProvider;
    private Handler handler;
    private boolean updating = true;

    public StepValueUpdater(EngineWidgetRoot widgetRoot) {
        super(TAG, widgetRoot.getContext());
        this.widgetRoot = widgetRoot;
        stepVar = new LockScreenVariable("step", "steps_value", widgetRoot.getVariables());
        stepProvider = new StepQueryManager(widgetRoot.getContext());
        handler = widgetRoot.getEngineWorkerThread().getHandler();
    }

    private boolean isUpdating() {
        return updating;
    }

    /**
     * The updating flag makes a run that fires after stopScheduling do nothing.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isUpdating()) {
                EffectEngineLog.logDebug(TAG, "mScheduleUpdateRunnable run");
                updateSteps();
            }
        }
    };

    /**
     * Only a successful, non-negative reading is written and rescheduled. On an exception or a
     * negative count the method returns before posting, so polling ends until startScheduling runs
     * again. Example: counts 5000 then -1 give steps_value 5000, and no further poll follows the
     * -1.
     */
    private void updateSteps() {
        try {
            stepCount = stepProvider.queryTodayStep();
            EffectEngineLog.logInfo(TAG, "handleUpdateSteps: " + stepCount);
        } catch (Exception e) {
            EffectEngineLog.logWarning(TAG, "exception when queryTodayStep! " + e.getMessage());
            return;
        }
        if (stepCount < 0) {
            EffectEngineLog.logWarning(TAG, " illegal CurStepCount = " + stepCount);
            return;
        }
        EffectEngineLog.logDebug(TAG, "update step success. mCurStepCount = " + stepCount);
        if (stepVar != null) {
            stepVar.setValue(stepCount);
        } else
            EffectEngineLog.logWarning(TAG, "mStepValues is null!");

        // Removing before posting keeps a single pending poll on the handler.
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 2000);
    }

    @Override
    public void onNotify(Context context, Intent intent, Object result) {

    }

    @Override
    public void pause() {
        super.pause();
        stopScheduling();
    }

    @Override
    public void resume() {
        super.resume();
        // Without a tracked steps_value, the manager still resumes but no polling starts.
        if (!widgetRoot.getVariables().isTracked("steps_value")) {
            EffectEngineLog.logDebug(TAG, "resume not used VAR_STEP_VALUES");
            return;
        }
        startScheduling();
    }

    public void stopScheduling() {
        updating = false;
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Clearing before the zero-delay post means repeated resumes each run one immediate query
     * rather than stacking runnables.
     */
    public void startScheduling() {
        updating = true;
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 0);
    }
}
