/*
 * Shows either the days left until a recurring or one-off target, or a running count that resets
 * once per day, week or month. Settings live in a JSON list of EditableBean records stored under
 * the root's XML path hash and shared by the count-down widgets. load reads the attributes,
 * applies any stored record, and queues a new record when nothing is stored yet. Each render
 * rereads the store and recomputes. Per-period flags saved through EngineUtils make each reset
 * happen once.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.text.TextUtils;

import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.FormatUtils;
import com.vivo.effectengine.data.EditableBean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

import util.DataStore;
import util.EffectEngineLog;
import util.EngineUtils;
import util.GsonUtils;

public class StoredCountDownWidget extends BaseWidget {

    private StringVariable nameBinding;
    private DoubleVariable countDownValue;
    private DoubleVariable currNumValue;

    private long startTime;
    private String name;
    private String nameKey;
    private String currNumKey;
    private String countDownKey;

    /**
     * For type 0, a target time in milliseconds. For other types, the limit that currNum is
     * compared against and that countDownValue publishes.
     */
    private long data = 0;
    /**
     * 0 counts days to a date; any other value is a running count with periodic resets.
     */
    private int type = 0;
    /**
     * For type 0, chooses how the target recurs: 0 one-off, 1 same weekday, 2 same day of month, 3
     * same day of year. For running counts, 1, 2 and 3 reset daily, weekly and monthly.
     */
    private int frequency;
    private HashMap weekdayMap = new HashMap<String, Integer>();
    private HashMap keywordMap;

    public StoredCountDownWidget(Element el, EngineWidgetRoot root) {
        super(el, root);
        weekdayMap.put("Monday", 2);
        weekdayMap.put("Tuesday", 3);
        weekdayMap.put("Wednesday", 4);
        weekdayMap.put("Thursday", 5);
        weekdayMap.put("Friday", 6);
        weekdayMap.put("Saturday", 7);
        weekdayMap.put("Sunday", 1);
        this.keywordMap = new HashMap<String, Integer>();
        this.keywordMap.put("yesterday", 0);
        this.keywordMap.put("tomorrow", 1);
        this.keywordMap.put("theDayAfterTomorrow", 2);
        this.keywordMap.put("theDayBeforeYesterday", -1);
        load(el);
    }


    private void clearTime(Calendar date) {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
    }

    @Override // com.vivo.effectengine.widgets.BaseWidget
    public void doRender(Canvas canvas) {
        // Rereads the stored list on every draw, so records saved to the store are picked up.
        refreshFromStore(false);
    }

    private void refreshFromStore(boolean fromLoad) {
        try {
            boolean currRest = false;
            // This local string shadows the long field data, which is reached as this.data below.
            String data = DataStore.getData(this.mRoot.getXmlPathHashCode());
            if (!TextUtils.isEmpty(data)) {
                // With fromLoad true the stored list is skipped, and only the recomputation below
                // runs.
                if (!fromLoad) {
                    List<EditableBean> list = GsonUtils.fromJsonList(data, EditableBean.class);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            EditableBean bean = list.get(i);
                            // A record matches only on both nameKey and countDownKey, and the
                            // first match wins.
                            if (TextUtils.equals(this.nameKey, bean.getNameKey()) && TextUtils.equals(this.countDownKey, bean.getCountDownKey())) {
                                this.name = bean.getName();
                                this.data = bean.getData();
                                this.frequency = bean.getFrequency();
                                this.type = bean.getType();
                                this.startTime = bean.getStartTime();
                                this.nameBinding.setValue(this.name);
                                // A running count past its limit restarts at 0 in both the
                                // variable and the record. The whole list is written back once,
                                // after the loop.
                                if (this.type == 1 && bean.getCurrNum() > bean.getData()) {
                                    bean.setCurrNum(0L);
                                    this.currNumValue.setValue(0.0);
                                    currRest = true;
                                }
                                break;
                            }
                        }
                    }
                    if (currRest) {
                        DataStore.saveData(GsonUtils.toJson(list), this.mRoot.getXmlPathHashCode());
                    }
                }
            }
            if (this.type == 0) {
                updateTargetDate();
            } else {
                updateRunningCount();
            }
        } catch (Exception e) {
            EffectEngineLog.logError("CountDown", "ex:" + e.getMessage());
        }
    }

    private void updateTargetDate() {
        Date dstDate = new Date();
        // Any other frequency leaves dstDate at now.
        if (this.frequency == 0) {
            dstDate.setTime(this.data);
        } else if (this.frequency == 1) {
            dstDate = weekdayDate(this.data);
        } else if (this.frequency == 2) {
            dstDate = weeklyDate(this.data);
        } else if (this.frequency == 3) {
            dstDate = annualDate(this.data);
        }
        // The helpers return null after a parse failure, and the previous count then stays.
        if (dstDate == null) {
            EffectEngineLog.logError("CountDown", "dstDate is null !");
        } else {
            this.countDownValue.setValue(daysUntil(dstDate));
        }
    }

    private void updateRunningCount() {
        try {
            // Running counts publish their limit as the count-down value.
            this.countDownValue.setValue(this.data);
            Calendar today = Calendar.getInstance();
            long currentTime = today.getTimeInMillis();
            Calendar actStarCal = Calendar.getInstance();
            actStarCal.setTimeInMillis(this.startTime);
            // Midnight of the start day, so day numbers below change at midnight rather than at
            // the start's time of day.
            long actualStartTime = FormatUtils.parseDate("yyyy-MM-dd HH:mm:ss", actStarCal.get(Calendar.YEAR) + "-" + (actStarCal.get(Calendar.MONTH) + 1) + "-" + actStarCal.get(Calendar.DAY_OF_MONTH) + " 00:00:00");
            if (currentTime > this.startTime) {
                String key = "";
                if (this.frequency == 1) {
                    // Example: started at 15:00 one day and checked at 10:00 the next, 43 hours
                    // give day 1. On the start day itself the result is 0 and nothing resets.
                    long day = (currentTime - actualStartTime) / 86400000L;
                    EffectEngineLog.logDebug("CountDown", "day:" + day);
                    if (day <= 0) {
                        return;
                    }
                    // Each key names one period, so clearCurrNum resets at most once per day, week
                    // or month.
                    key = this.mRoot.getXmlPathHashCode() + "day" + day + this.countDownKey;
                } else if (this.frequency == 2) {
                    // Fields are WEEK_OF_YEAR and the year that week belongs to. Nothing clears while
                    // the week and year are both not after the start's.
                    if (today.get(Calendar.WEEK_OF_YEAR) <= actStarCal.get(Calendar.WEEK_OF_YEAR) && today.getWeekYear() <= actStarCal.getWeekYear()) {
                        return;
                    }
                    key = this.mRoot.getXmlPathHashCode() + today.getWeekYear() + today.get(Calendar.WEEK_OF_YEAR) + this.countDownKey;
                } else if (this.frequency == 3) {
                    // The same test by calendar month and year. Example: a start at month index 2
                    // and a check at month index 0 of a later year proceeds, because the year test
                    // fails.
                    if (today.get(Calendar.MONTH) <= actStarCal.get(Calendar.MONTH) && today.get(Calendar.YEAR) <= actStarCal.get(Calendar.YEAR)) {
                        return;
                    }
                    key = this.mRoot.getXmlPathHashCode() + today.get(Calendar.YEAR) + today.get(Calendar.MONTH) + this.countDownKey;
                } else {
                    return;
                }
                clearCurrNum(key);
            }
        } catch (Exception e) {
            EffectEngineLog.logError("CountDown", "ex:" + e.getMessage());
        }
    }

    private long daysUntil(Date dstDate) {
        Calendar today = Calendar.getInstance();
        // Today's midnight, so the count steps in whole days at midnight.
        long currentTime = FormatUtils.parseDate("yyyy-MM-dd HH:mm:ss", today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH) + " 00:00:00");
        // Whole hours of distance, then whole days. Example: a one-off target three midnights back
        // gives 72 hours, 3 days, negated below to -3.
        long tmp = (Math.abs((currentTime - dstDate.getTime()) / 1000) / 60) / 60;
        long ret = tmp / 24;
        if (this.frequency == 0 && currentTime > dstDate.getTime()) {
            ret = -ret;
        } else if (this.frequency == 1) {
            // weekdayDate returns 1 to 7 days ahead, and the modulo maps the same weekday's 7 to
            // 0.
            ret = (tmp / 24) % 7;
        }
        return ret;
    }

    private String formatMonthlyDate(int year, int month, int day) {
        if (month > 12) {
            year++;
            month = 0;
        }
        Calendar tmp = Calendar.getInstance();
        // Day 1 is set first so a large current day cannot push the chosen month forward before
        // getActualMaximum reads it.
        tmp.set(Calendar.DAY_OF_MONTH, 1);
        tmp.set(Calendar.YEAR, year);
        tmp.set(Calendar.MONTH, month);
        // A day missing from the month moves to the next month, as with day 31 in a 30-day month.
        if (day > tmp.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return formatMonthlyDate(year, month + 1, day);
        }
        return year + "-" + (month + 1) + "-" + day;
    }

    private String formatYearlyDate(int year, int month, int day) {
        Calendar tmp = Calendar.getInstance();
        tmp.set(Calendar.DAY_OF_MONTH, 1);
        tmp.set(Calendar.YEAR, year);
        tmp.set(Calendar.MONTH, month);
        // A day missing from the month tries the same month a year later, so day 29 of month index
        // 1 waits for a leap year.
        if (day > tmp.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return formatYearlyDate(year + 1, month, day);
        }
        return year + "-" + (month + 1) + "-" + day;
    }

    private Date weeklyDate(long dstTime) {
        try {
            Calendar dstDate = Calendar.getInstance();
            dstDate.setTimeInMillis(dstTime);
            Calendar today = Calendar.getInstance();
            int currentYear = today.get(Calendar.YEAR);
            int currentMonth = today.get(Calendar.MONTH);
            String dateStr = formatMonthlyDate(currentYear, currentMonth, dstDate.get(Calendar.DAY_OF_MONTH));
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            boolean hasPass = false;
            // On the target day itself the date is kept and the count reads 0. Otherwise a passed
            // day moves to next month: target day 15 checked on the 20th gives next month's 15th.
            if (dstDate.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH) && new Date().after(sdf.parse(dateStr))) {
                hasPass = true;
            }
            if (hasPass) {
                dateStr = formatMonthlyDate(currentYear, currentMonth + 1, dstDate.get(Calendar.DAY_OF_MONTH));
            }
            return sdf.parse(dateStr);
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDown", "" + ex.getMessage());
            return null;
        }
    }

    private void load(Element el) {
        try {
            this.name = el.getAttribute("name");
            this.nameKey = el.getAttribute("name_key");
            this.countDownKey = el.getAttribute("countdown_key");
            this.data = EngineUtils.parseLongOrDefault(el.getAttribute("data"), 0);
            this.frequency = EngineUtils.parseIntOrDefault(el.getAttribute("frequency"), 0);
            this.type = EngineUtils.parseIntOrDefault(el.getAttribute("type"), 0);
            this.countDownValue = new DoubleVariable(this.countDownKey, this.mRoot.getVariables());
            this.nameBinding = new StringVariable(this.nameKey, this.mRoot.getVariables());
            this.currNumKey = el.getAttribute("current_num_key");
            this.currNumValue = new DoubleVariable(this.currNumKey, this.mRoot.getVariables());
            // A new widget starts timing from load, and a stored record overrides this in
            // syncStore.
            this.startTime = new Date().getTime();
            this.nameBinding.setValue(this.name);
            if (this.type == 1) {
                // For running counts the current value is read from the store for this root's XML
                // path hash under currNumKey, with 0 as the fallback.
                float currNum = EngineUtils.getFloatValue(this.currNumKey, this.mRoot.getXmlPathHashCode(), (float) 0);
                this.currNumValue.setValue((double) currNum);
            }
            EffectEngineLog.logInfo("CountDown", "mName:" + this.name + ", mType:" + this.type + ",mData:" + this.data + ", mFrequency:" + this.frequency);
            // Order matters here. The first refresh applies a record matching both keys. syncStore
            // then applies a nameKey match or queues a new record. The last pass recomputes from
            // the resulting fields without rereading the list.
            refreshFromStore(false);
            syncStore();
            refreshFromStore(true);
        } catch (Exception e) {
            EffectEngineLog.logError("CountDown", "load element error, ex:" + e.getMessage());
        }
    }

    private Date annualDate(long dstTime) {
        try {
            Calendar dstDate = Calendar.getInstance();
            dstDate.setTimeInMillis(dstTime);
            Calendar today = Calendar.getInstance();
            int currentYear = today.get(Calendar.YEAR);
            boolean hasPass = false;
            // The target counts as passed only when its month is earlier, or the month is the same
            // and its day is earlier. On the day itself the count reads 0.
            if (today.get(Calendar.MONTH) > dstDate.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == dstDate.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) > dstDate.get(Calendar.DAY_OF_MONTH))) {
                hasPass = true;
            }
            String dateStr = formatYearlyDate(hasPass ? currentYear + 1 : currentYear, dstDate.get(Calendar.MONTH), dstDate.get(Calendar.DAY_OF_MONTH));
            return new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDown", "" + ex.getMessage());
            return null;
        }
    }


    private Date weekdayDate(long targetTime) {
        Calendar targetDate = Calendar.getInstance();
        targetDate.setTimeInMillis(targetTime);
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new Date());
            int today = c.get(Calendar.DAY_OF_WEEK);
            // The weekday comes from the stored timestamp. The same weekday gives 7 days ahead,
            // which daysUntil maps to 0.
            int difference = targetDate.get(Calendar.DAY_OF_WEEK) - today;
            if (difference > 0) {
                c.add(Calendar.DAY_OF_MONTH, difference);
            } else {
                c.add(Calendar.DAY_OF_MONTH, difference + 7);
            }
            clearTime(c);
            return c.getTime();
        } catch (Exception ex) {
            EffectEngineLog.logWarning("CountDown", "" + ex.getMessage());
            return c.getTime();
        }
    }


    private void syncStore() {
        try {
            String data = DataStore.getData(this.mRoot.getXmlPathHashCode());
            if (!TextUtils.isEmpty(data)) {
                List<EditableBean> list = GsonUtils.fromJsonList(data, EditableBean.class);
                if (list == null) {
                    return;
                }
                DataStore.cachedList = list;
                Iterator<EditableBean> it = list.iterator();
                while (it.hasNext()) {
                    EditableBean bean = it.next();
                    // Only nameKey is compared here, unlike refreshFromStore, and the first match
                    // wins.
                    if (bean.getNameKey().equals(this.nameKey)) {
                        this.frequency = bean.getFrequency();
                        this.name = bean.getName();
                        this.data = bean.getData();
                        this.type = bean.getType();
                        this.startTime = bean.getStartTime();
                        if (this.type == 1) {
                            this.currNumValue.setValue((double) bean.getCurrNum());
                        }
                        return;
                    }
                }
                return;
            }
            // Nothing stored yet: queue this widget and save once every count-down widget is queued
            EditableBean item = new EditableBean();
            item.setCountDownKey(this.countDownKey);
            item.setFrequency(this.frequency);
            item.setNameKey(this.nameKey);
            item.setName(this.name);
            item.setType(this.type);
            item.setData(this.data);
            item.setStartTime(this.startTime);
            if (this.type == 1) {
                item.setCurrNumKey(this.currNumKey);
            }
            // DataStore.cachedList is shared, so records queued by each widget accumulate there
            // until the save below.
            DataStore.cachedList.add(item);
            String cacheStr = GsonUtils.toJson(DataStore.cachedList);
            if (DataStore.cachedList.size() == this.mRoot.getCountDownWidgetCount()) {
                DataStore.saveData(cacheStr, this.mRoot.getXmlPathHashCode());
            }
        } catch (Exception e) {
            EffectEngineLog.logError("CountDown", "ex:" + e.getMessage());
        }
    }

    public void clearCurrNum(String key) {
        EffectEngineLog.logInfo("CountDown", "clearCurrNum, key:" + key);
        // An unset key reads 1, so the first call in a period zeroes currNum and stores 0. Later
        // calls with the same key do nothing.
        if (EngineUtils.getIntValue(key, this.mRoot.getXmlPathHashCode(), 1) == 1) {
            this.currNumValue.setValue(0.0d);
            EngineUtils.saveInt(key, 0, this.mRoot.getXmlPathHashCode());
        }
    }
}
