/*
 * Publishes the next system alarm as four engine variables: hour, minute, a relative date string,
 * and a placeholder text shown when there is no alarm. Every read goes through scheduleUpdate,
 * which posts updateAlarm to the shared worker handler, so the Settings query and the formatting
 * run off the caller's thread. A read is triggered by resume, by an "alert_time" notification,
 * and, for widgets only, by onTick when the day of the month changes, so the relative date text is
 * recomputed.
 */
package app.updater;

import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;

import app.intentrouter.IntentTask;

import util.EffectEngineLog;
import util.EngineWorkerThreadManager;
import util.IntentJumpUtils;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.FormatUtils;
import com.vivo.effectengine.R;

import java.util.Calendar;

public class AlarmVariableUpdater extends BaseUpdater {
    private DoubleVariable nextAlarmHour;
    private DoubleVariable nextAlarmMinute;
    private StringVariable nextAlarmDate;
    private StringVariable nextAlarmEmptyText;
    private EngineWidgetRoot widget;
    /**
     * Elapsed-realtime stamp of the last completed onTick check, used to skip checks that come
     * less than 200 ms apart.
     */
    private long lastCheckTime;
    /**
     * Day of month seen at the last check. It starts at 0, which no Calendar.DATE value equals, so
     * the first checked tick always schedules a read.
     */
    private int lastDay;

    public AlarmVariableUpdater(EngineWidgetRoot widget) {
        super("alert_time", widget.getContext());
        this.widget = widget;
        this.nextAlarmHour = new DoubleVariable("next_alarm_hour", this.widget.getVariables());
        this.nextAlarmMinute = new DoubleVariable("next_alarm_minute", this.widget.getVariables());
        this.nextAlarmDate = new StringVariable("next_alarm_date", this.widget.getVariables());
        this.nextAlarmEmptyText = new StringVariable("next_alarm_empty_text", this.widget.getVariables());
    }

    private void updateAlarm() {
        try {
            // An absent "alert_time" reads as 0 and is handled as no alarm below.
            long nextAlarm = Settings.System.getLong(this.widget.getContext().getContentResolver(), "alert_time", 0);
            // A missing clock package is handled the same way as no alarm: the placeholder text is
            // shown, and hour and minute become -1 as the no-alarm marker.
            if (nextAlarm <= 0 || !IntentJumpUtils.isPackageInstalled(this.widget.getContext(), IntentTask.clockPackage)) {
                this.nextAlarmEmptyText.setValue(this.widget.getContext().getString(R.string.alarm_empty_text));
                this.nextAlarmDate.setValue("");
                this.nextAlarmHour.setValue(-1);
                this.nextAlarmMinute.setValue(-1);
            } else {
                this.nextAlarmEmptyText.setValue("");
                this.nextAlarmDate.setValue(FormatUtils.formatRelativeDate(nextAlarm, this.widget.getContext()));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(nextAlarm);
                // Hour follows the user's 12/24-hour setting. In 12-hour mode Calendar.HOUR is 0
                // at midnight and noon and is replaced by 12, so an alarm at 00:30 gives hour 12
                // and one at 13:05 gives hour 1.
                if (DateFormat.is24HourFormat(this.widget.getContext())) {
                    this.nextAlarmHour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
                } else {
                    int hour = calendar.get(Calendar.HOUR);
                    this.nextAlarmHour.setValue(hour);
                    if (hour == 0) {
                        this.nextAlarmHour.setValue((double) 12);
                    }
                }
                this.nextAlarmMinute.setValue(calendar.get(Calendar.MINUTE));
            }
            EffectEngineLog.logDebug("AlarmVariableUpdater", "alert_time:" + nextAlarm + ", mAlarmEmptyText:" + this.nextAlarmEmptyText.getValue() +
                ", mNextAlarm_date:" + this.nextAlarmDate.getValue() + ", mNextAlarm_hour:" + this.nextAlarmHour.getValue() +
                ", mNextAlarm_minute:" + this.nextAlarmMinute.getValue());
        } catch (Exception ex) {
            // A failure is only logged; variables already written earlier in this call keep their
            // new values.
            EffectEngineLog.logError("AlarmVariableUpdater", "ex:" + ex.getMessage());
        }
    }

    @Override
    public void onNotify(Context context, Intent intent, Object arg) {
        // Only this action, the same name passed to the base constructor, causes a re-read; other
        // intents are ignored.
        if ("alert_time".equals(intent.getAction())) {
            EffectEngineLog.logDebug("AlarmVariableUpdater", "mAlarmChangeObserver onChange.");
            this.scheduleUpdate();
        }
    }

    private void scheduleUpdate() {
        EngineWorkerThreadManager.getHandler().post(() -> {
            this.updateAlarm();
        });
    }

    @Override
    public void resume() {
        super.resume();
        this.scheduleUpdate();
    }

    @Override
    public void onTick(long now) {
        super.onTick(now);
        try {
            if (!this.widget.isWidget()) {
                return;
            }
            long cachedNow = SystemClock.elapsedRealtime();
            // Throttle: a tick arriving within 200 ms of the last completed check returns before
            // touching the calendar.
            if ((cachedNow - this.lastCheckTime) < 200) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            // lastDay is updated right after posting, so one date change schedules exactly one
            // read, even though the read itself runs later on the worker thread.
            if (calendar.get(Calendar.DATE) != this.lastDay) {
                this.scheduleUpdate();
                this.lastDay = calendar.get(Calendar.DATE);
            }
            this.lastCheckTime = cachedNow;
        } catch (Exception ex) {
            EffectEngineLog.logError("AlarmVariableUpdater", ex.getMessage());
        }
    }
}
