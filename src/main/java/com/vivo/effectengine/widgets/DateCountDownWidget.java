/*
 * Publishes a count toward or since a target date into a DoubleVariable named by the name
 * attribute, recomputed on every render. The date attribute sets the target. With countDownType
 * "concrete" it is an absolute date or date-time. With "loop" it is a weekday name, MM-dd, a day
 * of month, HH:mm or a relative day keyword, each resolved against the current clock. diffInUnit
 * then turns the gap between now and that instant into the unit given by the unit attribute.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.text.TextUtils;

import app.engine.data.DoubleVariable;

import com.vivo.effectengine.EngineWidgetRoot;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import util.EffectEngineLog;

public class DateCountDownWidget extends BaseWidget {

    private String widgetName;
    private DoubleVariable countDownValue;
    private String countDownType = "concrete";
    private String targetDate = "2021-01-01";
    private String timeUnit = "day";
    /**
     * Keys are weekday names and values match Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday
     * 7, so weekdayDate can subtract them from today's value directly.
     */
    private HashMap weekdayMap = new HashMap<String, Integer>();
    /**
     * Day offsets from today's midnight for the relative keywords accepted in loop mode.
     */
    private HashMap keywordMap;

    public DateCountDownWidget(Element el, EngineWidgetRoot root) {
        super(el, root);
        weekdayMap.put("Monday", 2);
        weekdayMap.put("Tuesday", 3);
        weekdayMap.put("Wednesday", 4);
        weekdayMap.put("Thursday", 5);
        weekdayMap.put("Friday", 6);
        weekdayMap.put("Saturday", 7);
        weekdayMap.put("Sunday", 1);
        this.keywordMap = new HashMap<String, Integer>();
        this.keywordMap.put("yesterday", -1);
        this.keywordMap.put("tomorrow", 1);
        this.keywordMap.put("theDayAfterTomorrow", 2);
        this.keywordMap.put("theDayBeforeYesterday", -2);
        // load has to stay last, because its closing refresh resolves the target through both
        // maps.
        load(el);
    }

    /**
     * Truncates to midnight in the calendar's time zone, so weekday and keyword targets land on
     * the start of a day.
     */
    private void clearTime(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override // com.vivo.effectengine.widgets.BaseWidget
    public void doRender(Canvas canvas) {
        // Recomputed on each draw because the result depends on the current time.
        refreshCountDown();
    }

    private void refreshCountDown() {
        try {
            // resolveDate gives null for an unknown countDownType, and the loop helpers can give
            // null after a parse error. For any handled unit that null throws inside diffInUnit,
            // and the catch leaves the variable unchanged.
            Date target = resolveDate();
            Date tmpCalendar = new Date();
            Calendar currDate = Calendar.getInstance();
            currDate.setTime(tmpCalendar);
            this.countDownValue.setValue(diffInUnit(currDate.getTime(), target));
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDownTime", "calCountDownDate error : " + ex);
        }
    }

    private Date parseConcreteDate() {
        try {
            // Pattern.matches needs the whole string to match. SimpleDateFormat is lenient by
            // default, so out-of-range fields roll over: a month of 13 becomes January of the next
            // year.
            if (Pattern.matches("\\d{4}-\\d{2}-\\d{2}", this.targetDate)) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(this.targetDate);
            }
            if (Pattern.matches("\\d{4}-\\d{2}-\\d{2}\\s{1}\\d{2}:\\d{2}", this.targetDate)) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(this.targetDate);
            }
            // Any other shape yields now, which makes the count 0.
            return Calendar.getInstance().getTime();
        } catch (Exception e) {
            EffectEngineLog.logWarning("CountDownTime", "" + e.getMessage());
            return new Date();
        }
    }

    private Date resolveDate() {
        if (this.countDownType.equals("loop")) {
            return resolveLoopDate();
        }
        if (this.countDownType.equals("concrete")) {
            return parseConcreteDate();
        }
        return null;
    }

    private Date resolveLoopDate() {
        // The formats are disjoint, so a value reaches at most one helper; a value matching none
        // counts from now and reads 0.
        if (this.weekdayMap.containsKey(targetDate)) {
            return weekdayDate();
        }
        if (Pattern.matches("[0-9]{2}-[0-9]{2}", this.targetDate)) {
            return yearlyDate();
        }
        if (Pattern.matches("[0-9]{2}", this.targetDate)) {
            return monthlyDate();
        }
        if (Pattern.matches("[0-9]{2}:[0-9]{2}", this.targetDate)) {
            return timeOfDayDate();
        }
        if (this.keywordMap.containsKey(this.targetDate)) {
            return keywordDate();
        }
        return Calendar.getInstance().getTime();
    }

    /**
     * Direction is dropped by Math.abs. "minute", "hour" and "second" give the component within
     * the next larger unit, while the "Only" units give totals. For example, 90061000 ms gives day
     * 1, hour 1, minute 1, second 1, hourOnly 25, minuteOnly 1501 and secondOnly 90061.
     */
    private long diffInUnit(Date currDate, Date target) {
        // Java's / truncates toward zero and % keeps the dividend's sign, so applying Math.abs
        // last gives the same magnitude whether the target is past or future.
        switch (this.timeUnit) {
            case "minute":
                return Math.abs((currDate.getTime() - target.getTime()) / 1000 / 60 % 60);
            case "second":
                if (this.mRoot != null && this.mRoot.isWidget()) {
                    break;
                }
                return Math.abs((currDate.getTime() - target.getTime()) / 1000 % 60);
            case "hourOnly":
                return Math.abs((currDate.getTime() - target.getTime()) / 1000 / 60 / 60);
            case "day":
                return Math.abs((currDate.getTime() - target.getTime()) / 1000 / 60 / 60) / 24;
            case "hour":
                return Math.abs((currDate.getTime() - target.getTime()) / 1000 / 60 / 60 % 24);
            case "secondOnly":
                return Math.abs((currDate.getTime() - target.getTime()) / 1000);
            case "minuteOnly":
                return Math.abs((currDate.getTime() - target.getTime()) / 1000 / 60);
            default:
                // Unknown units give 0 without reading target, so this branch also tolerates a
                // null target.
                return 0;
        }
        // "second" on a widget root falls through to whole days
        return Math.abs((currDate.getTime() - target.getTime()) / 86400000L);
    }

    private Date monthlyDate() {
        try {
            Calendar today = Calendar.getInstance();
            int currentYear = today.get(Calendar.YEAR);
            int month = today.get(Calendar.MONTH) + 1;
            // The month is not zero-padded, which the yyyy-MM-dd parser accepts. Example: on the
            // 20th with targetDate 15, this month's 15th has passed, so next month's 15th is used;
            // on the 10th it stays in this month.
            String dateStr = currentYear + "-" + month + "-" + this.targetDate;
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (new Date().after(sdf.parse(dateStr))) {
                if (month == 12) {
                    dateStr = (currentYear + 1) + "-01-" + this.targetDate;
                } else {
                    dateStr = currentYear + "-" + (month + 1) + "-" + this.targetDate;
                }
            }
            return sdf.parse(dateStr);
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDownTime", "" + ex.getMessage());
            return null;
        }
    }

    private Date keywordDate() {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        clearTime(today);
        // Example: "tomorrow" checked at 18:00 targets the next midnight, 6 hours ahead, so unit
        // day reads 0 and hourOnly reads 6.
        today.add(Calendar.DAY_OF_MONTH, (Integer) this.keywordMap.get(this.targetDate));
        return today.getTime();
    }

    private Date yearlyDate() {
        try {
            Calendar today = Calendar.getInstance();
            // Today's year is tried first, and a date already passed moves to next year. A day
            // beyond the month's length rolls into the following month under lenient parsing.
            String dateStr = today.get(Calendar.YEAR) + "-" + this.targetDate;
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (new Date().after(sdf.parse(dateStr))) {
                dateStr = (today.get(Calendar.YEAR) + 1) + "-" + this.targetDate;
            }
            return sdf.parse(dateStr);
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDownTime", "" + ex.getMessage());
            return null;
        }
    }

    private void load(Element el) {
        this.widgetName = el.getAttribute("name");
        // getAttribute returns an empty string for a missing attribute, so the field initializers
        // are always replaced; only countDownType and timeUnit get fallbacks.
        this.targetDate = el.getAttribute("date");
        this.countDownType = el.getAttribute("countDownType");
        if (TextUtils.isEmpty(this.countDownType)) {
            this.countDownType = "concrete";
        }
        this.timeUnit = el.getAttribute("unit");
        if (TextUtils.isEmpty(this.timeUnit)) {
            this.timeUnit = "day";
        }
        // The count is published into the root's variables under the name attribute.
        this.countDownValue = new DoubleVariable(this.widgetName, this.mRoot.getVariables());
        // Gives the variable a value before the first draw.
        refreshCountDown();
    }

    private Date timeOfDayDate() {
        try {
            Calendar time = Calendar.getInstance();
            Date now = new Date();
            time.setTime(now);
            // The first two characters are hours and everything after the colon is minutes.
            // Seconds are zeroed, but milliseconds keep the current value.
            time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.targetDate.substring(0, 2)));
            time.set(Calendar.MINUTE, Integer.parseInt(this.targetDate.substring(3)));
            time.set(Calendar.SECOND, 0);
            // A time not later than now moves to tomorrow. Example: 08:30 checked at 09:00 targets
            // tomorrow's 08:30, so hourOnly reads 23.
            if (now.before(time.getTime())) {
                return time.getTime();
            }
            time.add(Calendar.DAY_OF_MONTH, 1);
            return time.getTime();
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDownTime", "" + ex.getMessage());
            return null;
        }
    }

    private Date weekdayDate() {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new Date());
            int today = c.get(Calendar.DAY_OF_WEEK);
            int difference = ((Integer) this.weekdayMap.get(this.targetDate)) - today;
            // Example: on Friday (6) targeting Monday (2) the difference is -4, and adding 7 gives
            // 3 days ahead. The same weekday gives 7 days, never 0.
            if (difference > 0) {
                c.add(Calendar.DAY_OF_MONTH, difference);
            } else {
                c.add(Calendar.DAY_OF_MONTH, difference + 7);
            }
            // Cleared after the days are added, so the target is that day's midnight.
            clearTime(c);
            return c.getTime();
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDownTime", "" + ex.getMessage());
            return c.getTime();
        }
    }
}
