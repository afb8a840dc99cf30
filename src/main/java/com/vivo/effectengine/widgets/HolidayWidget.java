/*
 * Keeps a numeric variable, named by the element's name attribute, set to the holiday result that
 * LunarCalendarHelper gives for a configured or current day. load parses the day attributes,
 * creates the variable and computes once. Each render computes again, so with today set to 1 the
 * value follows the clock.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import app.engine.data.DoubleVariable;
import util.EffectEngineLog;
import util.EngineUtils;
import util.LunarCalendarHelper;

import java.util.Calendar;

import org.w3c.dom.Element;

public class HolidayWidget extends BaseWidget {

    private static final String TAG = "Holiday";

    private DoubleVariable holidayVariable;

    // year、month、date 来自属性，today 为 1 时取当天日期
    private int year, month, date, today;

    public HolidayWidget(Element element, EngineWidgetRoot root) {
        super(element, root);
        load(element);
    }

    @Override
    public void doRender(Canvas c) {
        // Draws nothing; rendering only serves as the periodic trigger for the refresh.
        refreshHoliday();
    }

    private void refreshHoliday() {
        int value = 0;

        try {
            // With today equal to 1, the attribute day is overwritten by the current date on every
            // refresh. Calendar.MONTH counts from 0, so January gives 0.
            if (today == 1) {
                Calendar ca = Calendar.getInstance();
                year = ca.get(Calendar.YEAR);           //获取年份
                month = ca.get(Calendar.MONTH);           //获取月份
                date = ca.get(Calendar.DATE);          //获取日
            }
            // Without a positive year nothing is computed, and the variable keeps its value.
            if (year > 0) {
                value = LunarCalendarHelper.getInstance().theDayIsHoliday(date, month, year, mRoot);
                double variable = EngineUtils.getNumberValue(mName, mRoot.getVariables());

                // The stored value is cast to int before comparing, so 1.0 matches a result of 1
                // and the variable is written only when it changes.
                if ((int) variable != value) {
                    // The fields are joined without separators and used only in the log line
                    // below.
                    String dayHoliday = "holiday:" + year + month + date;

                    holidayVariable.setValue(value);
                    EffectEngineLog.logDebug(TAG, "setHolidays === key:" + dayHoliday + ",value:" + value);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug(TAG, "setHolidays error, ex:" + e.getMessage());
        }
    }

    private void load(Element element) {
        // A malformed number throws out of the whole block, so the attributes after it stay 0. For
        // example, a bad month leaves date and today unset.
        try {
            mName = element.getAttribute("name");
            if (!TextUtils.isEmpty(element.getAttribute("year"))) {
                year = Integer.parseInt(element.getAttribute("year"));
            }
            if (!TextUtils.isEmpty(element.getAttribute("month"))) {
                month = Integer.parseInt(element.getAttribute("month"));
            }
            if (!TextUtils.isEmpty(element.getAttribute("date"))) {
                date = Integer.parseInt(element.getAttribute("date"));
            }
            if (!TextUtils.isEmpty(element.getAttribute("today"))) {
                today = Integer.parseInt(element.getAttribute("today"));
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug(TAG, "load element ex:" + e.getMessage());
        }
        EffectEngineLog.logDebug(TAG, "name:" + mName + ",year:" + year + ",month:" + month + ",date:" + date + ",mIsToday:" + today);
        // Created after parsing so that mName is known, and before refreshHoliday, which writes
        // through it.
        holidayVariable = new DoubleVariable(mName, mRoot.getVariables());
        refreshHoliday();
    }
}
