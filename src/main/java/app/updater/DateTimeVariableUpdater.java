/*
 * Keeps a widget's date and time variables current: clock fields, lunar date, solar term, system
 * date settings and calendar-app status. Two paths drive refreshes. scheduleTick posts a
 * TimeUpdater on the widget handler for the next local boundary of tickInterval, and that runnable
 * re-posts itself. onTick, for non-widget hosts only, refreshes on every frame. Both paths end in
 * refreshTime, which runs at most once per 200 ms and recomputes lunar data only when the date
 * changes; resume restarts the timer and reads system settings on the worker thread, while pause
 * and stop cancel the timer.
 */
package app.updater;

import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;

import util.EffectEngineLog;
import util.EngineUtils;
import util.EngineWorkerThreadManager;
import util.LunarCalendarHelper;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeVariableUpdater extends BaseUpdater {
    private StringVariable dateFormat;
    private StringVariable nextAlarmTime;
    private StringVariable lunarDate;
    private StringVariable solarTerm;
    private StringVariable lunarYear;
    private StringVariable lunarYearAnimal;
    /**
     * Reused by every refreshTime read; resume replaces it with Calendar.getInstance, so a changed
     * default time zone is picked up.
     */
    protected Calendar calendar;
    private DoubleVariable timeFormat;
    private DoubleVariable year;
    private DoubleVariable month;
    private DoubleVariable date;
    private DoubleVariable dayOfWeek;
    private StringVariable dayOfWeekText;
    private DoubleVariable ampm;
    private DoubleVariable hour;
    private DoubleVariable hour12;
    private DoubleVariable hour24;
    private DoubleVariable minute;
    private DoubleVariable second;
    private DoubleVariable timeSysVariable;
    private DoubleVariable timeVariable;
    private DoubleVariable weekFirstDay;
    private DoubleVariable calendarUninstallStatus;
    private StringVariable calendarUninstallText;
    /**
     * lastDay, lastMonth and lastYear start at -1, so the first refreshTime always computes the
     * lunar data.
     */
    private int lastDay = -1;
    private int lastMonth = -1;
    private int lastYear = -1;
    /**
     * Elapsed-realtime stamp of the last completed refreshTime, used for its 200 ms throttle.
     */
    private long lastRefreshTime;
    private long tickInterval;
    /**
     * Start of the current tick period in wall-clock ms. The value -1 matches no real period, so
     * the next scheduleTick is forced to refresh and render.
     */
    private long lastTickTime = -1;
    private long nextTickTime;
    private final Runnable timeUpdater;
    private Locale locale;
    private EngineWidgetRoot widget;

    public DateTimeVariableUpdater(EngineWidgetRoot widget) {
        // Uses minute accuracy when none is given.
        this(Accuracy.Minute, widget);
    }

    public DateTimeVariableUpdater(Accuracy accuracy, EngineWidgetRoot widget) {
        super("android.intent.action.TIME_SET", widget.getContext());
        this.widget = widget;
        this.calendar = Calendar.getInstance();
        this.timeUpdater = new TimeUpdater();
        this.init(accuracy);
    }

    public DateTimeVariableUpdater(String accuracy, EngineWidgetRoot widget) {
        super("android.intent.action.TIME_SET", widget.getContext());
        Accuracy t = null;

        this.widget = widget;
        this.calendar = Calendar.getInstance();
        this.timeUpdater = new TimeUpdater();

        // The accuracy is found by exact, case-sensitive enum name, so "Second" matches but
        // "second", null or an empty string fall back to Minute with a log line.
        if (!TextUtils.isEmpty(accuracy)) {
            final Accuracy[] values = Accuracy.values();
            for (Accuracy value:values) {
                if (value.name().equals(accuracy)) {
                    t = value;
                    break;
                }
            }
        }
        if (t == null) {
            t = Accuracy.Minute;
            EffectEngineLog.logInfo("DateTimeVariableUpdater", "illegal accuracy " + accuracy);
        }
        this.init(t);
        // Only this constructor resets the festival timestamp kept for this widget's layout path
        // hash to 0.
        LunarCalendarHelper.getInstance().saveFestivalInfoTime(0L, widget.getXmlPathHashCode());
    }

    private void scheduleTick() {
        // Removing the pending TimeUpdater first keeps at most one timer posted, even when a
        // notification and the timer both reach this method.
        this.widget.getHandler().removeCallbacks(this.timeUpdater);
        long now = System.currentTimeMillis();
        long offset = this.calendar.getTimeZone().getOffset(now);
        // Floors to the local tick boundary. In UTC, with a 60000 ms interval and now = 125300,
        // curTime is 120000, nextTickTime is 180000 and the post is delayed 54700 ms.
        long curTime = (now + offset) / this.tickInterval * this.tickInterval - offset;
        // Refresh and render happen only when now falls in a new period. Repeat calls within the
        // same period just re-post the timer for the same nextTickTime.
        if (this.lastTickTime != curTime) {
            this.nextTickTime = (this.lastTickTime = curTime) + this.tickInterval;
            this.refreshTime();
            this.timeSysVariable.setValue(now);
            this.widget.requestRender();
        }
        this.widget.getHandler().postDelayed(this.timeUpdater, this.nextTickTime - now);
    }

    private void init(Accuracy accuracy) {
        EffectEngineLog.logInfo("DateTimeVariableUpdater", "initInner " + accuracy.name());
        // Switches on the ordinal, so the constant order Day, Hour, Minute, Second maps to one
        // day, one hour, one minute and one second.
        switch (accuracy.ordinal()) {
            case 0:
                this.tickInterval = 24 * 60 * 60 * 1000;
                break;
            case 1:
                this.tickInterval = 60 * 60 * 1000;
                break;
            case 2:
                this.tickInterval = 60 * 1000;
                break;
            case 3:
                this.tickInterval = 1000;
                break;
            default:
                this.tickInterval = 60 * 60 * 1000;
                break;
        }

        // Widgets never tick faster than once a minute: Second accuracy on a widget becomes 60000
        // ms.
        if (this.widget.isWidget() && tickInterval < 60 * 1000) {
            this.tickInterval = 60 * 1000;
        }

        this.date = new DoubleVariable("date", this.widget.getVariables());
        this.month = new DoubleVariable("month", this.widget.getVariables());
        this.year = new DoubleVariable("year", this.widget.getVariables());
        this.ampm = new DoubleVariable("ampm", this.widget.getVariables());
        this.dayOfWeek = new DoubleVariable("day_of_week", this.widget.getVariables());
        this.dayOfWeekText = new StringVariable("day_of_week_text", this.widget.getVariables());
        this.hour = new DoubleVariable("hour", this.widget.getVariables());
        this.hour12 = new DoubleVariable("hour12", this.widget.getVariables());
        this.hour24 = new DoubleVariable("hour24", this.widget.getVariables());
        this.second = new DoubleVariable("second", this.widget.getVariables());
        this.minute = new DoubleVariable("minute", this.widget.getVariables());
        this.timeSysVariable = new DoubleVariable("time_sys", this.widget.getVariables());
        this.timeSysVariable.setValue(System.currentTimeMillis());
        this.timeVariable = new DoubleVariable("time", this.widget.getVariables());
        this.timeFormat = new DoubleVariable("time_format", this.widget.getVariables());
        this.nextAlarmTime = new StringVariable("next_alarm_time", this.widget.getVariables());
        this.dateFormat = new StringVariable("date_format", this.widget.getVariables());
        this.lunarDate = new StringVariable("lunar_date", this.widget.getVariables());
        this.lunarYear = new StringVariable("lunar_year", this.widget.getVariables());
        this.weekFirstDay = new DoubleVariable("week_first_day", this.widget.getVariables());
        this.lunarYearAnimal = new StringVariable("lunar_year_Animal", this.widget.getVariables());
        this.solarTerm = new StringVariable("solar_term", this.widget.getVariables());
        this.calendarUninstallText = new StringVariable("calendar_uninstall_text", this.widget.getVariables());
        this.calendarUninstallStatus = new DoubleVariable("calendar_uninstall_status", this.widget.getVariables());
        // First fill, so the variables hold values before the first tick. lastRefreshTime starts
        // at 0, so the 200 ms throttle does not block this call.
        this.refreshTime();
    }

    private void refreshSettings() {
        // Each write is null-guarded. An exception is logged, and the settings after it are
        // skipped for this pass.
        try {
            DoubleVariable doubleVariable = this.timeFormat;
            if (doubleVariable != null) {
                // time_format is 1 in 24-hour mode and 0 otherwise.
                doubleVariable.setValue((DateFormat.is24HourFormat(this.widget.getContext())) ? 1 : 0);
            }
            if (this.dateFormat != null) {
                this.dateFormat.setValue(Settings.System.getString(this.widget.getContext().getContentResolver(), Settings.System.DATE_FORMAT));
            }
            if (weekFirstDay != null) {
                // Falls back to 1 when the calendar_first_day_of_week setting is absent.
                this.weekFirstDay.setValue(Settings.System.getInt(this.widget.getContext().getContentResolver(), "calendar_first_day_of_week", 1));
            }
            // next_alarm_time is filled only for non-widget hosts; for widgets it is never written
            // here.
            if (!this.widget.isWidget()) {
                this.nextAlarmTime.setValue(Settings.System.getString(this.widget.getContext().getContentResolver(), "next_alarm_formatted"));
            }

            if (this.widget.isWidget()) {
                // For widgets, hour is also written here, on the worker thread, in addition to
                // refreshTime's write on the timer path.
                this.hour.setValue(EngineUtils.getHourOfDay(Calendar.getInstance(), this.widget.getContext()));
            }
        } catch (Exception ex) {
            EffectEngineLog.logError("DateTimeVariableUpdater", "ex:" + ex.getMessage());
        }
    }

    private void refreshSettingsAsync() {
        // Posts to the shared worker handler rather than to the widget handler that the timer
        // uses.
        EngineWorkerThreadManager.getHandler().post(() -> {
            this.refreshSettings();
        });
    }

    private void refreshTime() {
        long now = SystemClock.elapsedRealtime();
        // Calls less than 200 ms apart by elapsed realtime return without any update, which bounds
        // the cost of per-frame onTick calls.
        if ((now - this.lastRefreshTime) < 200) {
            return;
        }
        this.calendar.setTimeInMillis(System.currentTimeMillis());
        int date = this.calendar.get(Calendar.DATE);
        int month = this.calendar.get(Calendar.MONTH);
        int year = this.calendar.get(Calendar.YEAR);
        // Seconds and am/pm are written only for non-widget hosts. Widgets get am/pm only in
        // 12-hour mode and never get seconds, matching their minute-or-coarser tick.
        if (!this.widget.isWidget()) {
            this.ampm.setValue(this.calendar.get(Calendar.AM_PM));
            this.second.setValue(this.calendar.get(Calendar.SECOND));
        } else if (this.widget.isWidget() && !DateFormat.is24HourFormat(this.widget.getContext())) {
            this.ampm.setValue(this.calendar.get(Calendar.AM_PM));
        }
        this.minute.setValue(this.calendar.get(Calendar.MINUTE));
        this.hour12.setValue(this.calendar.get(Calendar.HOUR));
        this.hour24.setValue(this.calendar.get(Calendar.HOUR_OF_DAY));
        this.date.setValue(date);
        this.dayOfWeek.setValue(this.calendar.get(Calendar.DAY_OF_WEEK));
        // The weekday text is an abbreviated name in the default locale, built from the ICU
        // skeleton "E" and formatted from a fresh Date rather than from the calendar.
        this.dayOfWeekText.setValue(android.icu.text.DateFormat.getInstanceForSkeleton("E", Locale.getDefault()).format(new Date()));
        // month comes from Calendar.MONTH, which is zero-based: January is 0.
        this.month.setValue(month);
        this.year.setValue(year);

        // In 12-hour mode Calendar.HOUR is 0 at midnight and noon, and both hour and hour12 become
        // 12; for example, 00:15 gives hour 12, hour12 12 and hour24 0. In 24-hour mode hour12
        // keeps the raw 0 at those times.
        if (DateFormat.is24HourFormat(this.widget.getContext())) {
            this.hour.setValue(this.calendar.get(Calendar.HOUR_OF_DAY));
        } else {
            int hour = this.calendar.get(Calendar.HOUR);
            this.hour.setValue(hour);
            if (hour == 0) {
                this.hour12.setValue((double) 12);
                this.hour.setValue((double) 12);
            }
        }
        // Lunar data is recomputed only on the first run or when day, month or year differs from
        // the last computed date.
        if (date != this.lastDay || year != this.lastYear || month != this.lastMonth) {
            this.lastDay = this.calendar.get(Calendar.DATE);
            this.lastMonth = this.calendar.get(Calendar.MONTH);
            this.lastYear = this.calendar.get(Calendar.YEAR);
            LunarCalendarHelper.getInstance().setLunarString(this.lunarDate, this.lastYear, this.lastMonth, this.lastDay, this.widget);
            if (this.widget.isWidget()) {
                this.lunarYear.setValue(LunarCalendarHelper.getInstance().getLunarYear(this.widget));
                this.lunarYearAnimal.setValue(LunarCalendarHelper.getInstance().getLunarYearAnimal(this.widget));
                String solarTerm = LunarCalendarHelper.getInstance().getSolarTerm(this.widget);
                // An empty solar term is shown as "--".
                this.solarTerm.setValue(TextUtils.isEmpty(solarTerm) ? "--" : solarTerm);
                LunarCalendarHelper.getInstance().fetchFestivals(this.widget);
            }
        }
        // The stamp is taken only after a full pass; throttled calls leave it unchanged.
        this.lastRefreshTime = now;
    }

    @Override
    public void register() {
        super.register();
        // Caches the locale that resume later compares against.
        this.locale = this.widget.getContext().getResources().getConfiguration().locale;
    }

    @Override
    public void onNotify(Context context, Intent intent, Object arg) {
        EffectEngineLog.logInfo("DateTimeVariableUpdater", "onNotify DateTimeVariableUpdater.");
        // Any notification, whatever its action, re-aligns the timer to the current period.
        this.scheduleTick();
    }

    @Override
    public void stop() {
        super.stop();
        // Cancels the pending timer; ticking stays off until resume or a notification calls
        // scheduleTick again.
        this.widget.getHandler().removeCallbacks(this.timeUpdater);
    }

    @Override
    public void pause() {
        super.pause();
        this.widget.getHandler().removeCallbacks(this.timeUpdater);
    }

    @Override
    public void resume() {
        super.resume();
        EffectEngineLog.logInfo("DateTimeVariableUpdater", "resume DateTimeVariableUpdater.");
        this.refreshSettingsAsync();
        this.calendar = Calendar.getInstance();
        Locale currentLocale = this.widget.getContext().getResources().getConfiguration().locale;
        // A locale change since the last check resets lastTickTime, so scheduleTick refreshes and
        // renders now instead of at the next boundary. A null cached locale, as before register,
        // skips this.
        if (this.locale != null && !this.locale.equals(currentLocale)) {
            this.lastTickTime = -1L;
            this.locale = currentLocale;
        }
        this.scheduleTick();

        if (this.widget.isWidget()) {
            // calendar_uninstall_status is 1 with a localized message when the calendar package is
            // missing, and otherwise 0 with "--".
            if (!EngineUtils.isPackageInstalled(this.widget.getContext(), "com.evmerel.calendar")) {
                this.calendarUninstallText.setValue(this.widget.getContext().getString(R.string.calendar_uninstall_text));
                this.calendarUninstallStatus.setValue(1.0);
            } else {
                this.calendarUninstallText.setValue("--");
                this.calendarUninstallStatus.setValue(0.0);
            }
        }
    }

    @Override
    public void onTick(long now) {
        super.onTick(now);
        // Widgets return here and rely on the scheduleTick timer. Other hosts refresh on every
        // tick, with time holding the tick's value and time_sys holding the wall clock.
        if (this.widget.isWidget()) {
            return;
        }
        this.timeVariable.setValue( now);
        this.timeSysVariable.setValue(System.currentTimeMillis());
        this.refreshTime();
    }

    /**
     * Constant order matters: init switches on the ordinal, not on the name.
     */
    public enum Accuracy {
        Day,
        Hour,
        Minute,
        Second;
    }

    /**
     * 与系统时间严格同步
     */
    class TimeUpdater implements Runnable {
        @Override
        public void run() {
            // Each run re-posts itself through scheduleTick, which forms the timer loop that pause
            // and stop cancel.
            EffectEngineLog.logInfo("DateTimeVariableUpdater", "TimeUpdater checkUpdateTime.");
            DateTimeVariableUpdater.this.scheduleTick();
        }
    }
}
