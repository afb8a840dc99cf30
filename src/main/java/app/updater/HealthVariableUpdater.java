/*
 * Drives the step-count and status-tip variables from the health app. resume, and onTick at most
 * once per minute, call checkHealthApp. That method reports an uninstalled or unsupported health
 * app to the host with a code message, and otherwise posts refreshHealth to the shared worker
 * handler. When health data cannot be read, refreshHealth sets the step count to -1 and sends
 * message 1001, which handleMessage turns into onResumeView for a widget whose screen is on.
 */
package app.updater;

import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;

import util.EffectEngineLog;
import util.EngineUtils;
import util.EngineWorkerThreadManager;
import util.GsonUtils;
import util.IntentJumpUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.updater.health.HealthUtils;
import com.vivo.effectengine.data.updater.health.SportAndBodyData;
import com.vivo.effectengine.widget.WidgetMessageBean;

public class HealthVariableUpdater extends BaseUpdater {

    private final DoubleVariable stepCountVariable;
    private final StringVariable statusTipsVariable;
    private final EngineWidgetRoot widget;
    /**
     * Minute number of the last tick that ran a check. Starting at 0 means the first tick at or
     * past 60000 runs one.
     */
    private long lastMinute = 0;
    /**
     * Held as one Runnable instance so pause can remove that exact callback from the worker
     * handler.
     */
    private final Runnable refreshRunnable = this::refreshHealth;

    public HealthVariableUpdater(EngineWidgetRoot widget) {
        super("HealthVariableUpdater", widget.getContext());
        this.widget = widget;
        this.stepCountVariable = new DoubleVariable("today_step_count", widget.getVariables());
        this.statusTipsVariable = new StringVariable("health_status_tips", widget.getVariables());
    }

    private void refreshHealth() {
        // Private state off and assistant state off take the same path: -1 marks no step count,
        // the tips are cleared and 1001 is sent.
        if (!HealthUtils.getPrivateState(this.widget.getContext())) {
            this.stepCountVariable.setValue(-1);
            this.statusTipsVariable.setValue("");
            EffectEngineLog.logInfo("HealthVariableUpdater", "refreshHealth getPrivateState false.");
            this.helper.sendEmptyMessage(1001);
            return;
        }
        if (HealthUtils.getAssistantState(this.widget.getContext())) {
            SportAndBodyData data = HealthUtils.getSportAndBody(this.widget.getContext());
            // A null result keeps the previous step count and only logs it.
            if (data != null) {
                this.stepCountVariable.setValue(data.getTodayStepCount());
                EffectEngineLog.logInfo("HealthVariableUpdater", "refreshHealth new mTodayStepCount: " + this.stepCountVariable.getValue());
            } else {
                EffectEngineLog.logInfo("HealthVariableUpdater", "refreshHealth old mTodayStepCount: " + this.stepCountVariable.getValue());
            }
            this.statusTipsVariable.setValue("");
        } else {
            this.stepCountVariable.setValue(-1);
            this.statusTipsVariable.setValue("");
            EffectEngineLog.logInfo("HealthVariableUpdater", "refreshHealth getAssistantState false.");
            this.helper.sendEmptyMessage(1001);
        }
    }

    private void checkHealthApp() {
        try {
            // Code 1007 is sent when the health package is missing and 1004 when its version is
            // unsupported; only an installed, supported app leads to a data refresh.
            if (!IntentJumpUtils.isPackageInstalled(widget.getContext(), HealthUtils.PACKAGE_NAME_OF_HEALTH)) {
                WidgetMessageBean messageBean = new WidgetMessageBean();
                messageBean.widgetId = EngineUtils.parseIntOrDefault(widget.getWidgetId(), -1);
                messageBean.dependAppNotSupportCode = String.valueOf(1007);
                IntentJumpUtils.sendWidgetMessage(widget.getContext(), widget.getWidgetType(), GsonUtils.toJson(messageBean));
                EffectEngineLog.logInfo("HealthVariableUpdater", "refreshHealth checkAppInstalled false.");
            } else if (HealthUtils.isHealthVersionSupport(widget.getContext())) {
                EngineWorkerThreadManager.getHandler().post(refreshRunnable);
            } else {
                WidgetMessageBean messageBean = new WidgetMessageBean();
                messageBean.widgetId = EngineUtils.parseIntOrDefault(widget.getWidgetId(), -1);
                messageBean.dependAppNotSupportCode = String.valueOf(1004);
                IntentJumpUtils.sendWidgetMessage(widget.getContext(), widget.getWidgetType(), GsonUtils.toJson(messageBean));
                EffectEngineLog.logInfo("HealthVariableUpdater", "refreshHealth isHealthVersionSupport false.");
            }
        } catch (Exception ex) {
            EffectEngineLog.logError("HealthVariableUpdater", ex.getMessage());
        }
    }

    /**
     * Notifications are ignored; refreshes come only from resume and onTick.
     */
    @Override
    public void onNotify(Context context, Intent intent, Object arg) {}

    @Override
    public void pause() {
        super.pause();
        // Drops a queued refresh and a queued 1001 so a paused widget is not resumed by them.
        EngineWorkerThreadManager.getHandler().removeCallbacks(refreshRunnable);
        this.helper.removeMessages(1001);
    }

    @Override
    public void resume() {
        super.resume();
        EffectEngineLog.logInfo("HealthVariableUpdater", "resume HealthVariableUpdater.");
        checkHealthApp();
    }

    @Override
    public void onTick(long now) {
        // Gates checks by minute number: now 125000 gives min 2, runs one check and stores 2, and
        // the next check needs now to be at least 180000.
        long min = now / (60 * 1000);
        if (min > lastMinute) {
            EffectEngineLog.logInfo("HealthVariableUpdater", "tick HealthVariableUpdater.");
            checkHealthApp();
            lastMinute = min;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1001) {
            // 1001 resumes the view only for a widget while the screen is on; otherwise the
            // message has no effect.
            if (this.widget.isWidget() && EngineUtils.isScreenOn(this.widget.getContext())) {
                this.widget.onResumeView();
            }
        }
    }
}
