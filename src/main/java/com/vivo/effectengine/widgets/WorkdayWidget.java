/*
 * Publishes whether a day is a workday into a named engine variable. load reads the variable name
 * and either a fixed year, month and date or a today flag from the element, then creates the
 * DoubleVariable and computes the first value. doRender recomputes on every render. The answer
 * comes from LunarCalendarHelper and is written only when it differs from the variable's current
 * whole-number value.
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

public class WorkdayWidget extends BaseWidget {
    private int date;
    private int month;
    /**
     * When this is 1, each update replaces year, month and date with the current date, so the
     * fixed attribute values are overwritten.
     */
    private int today;
    private int year;
    private DoubleVariable workdays;

    public WorkdayWidget(Element element, EngineWidgetRoot engineWidget) {
        super(element, engineWidget);
        load(element);
    }

    private void updateWorkdays() {
        try {
            int i = this.today;
            if (i == 1) {
                Calendar instance = Calendar.getInstance();
                this.year = instance.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so in today mode January is passed as month 0.
                this.month = instance.get(Calendar.MONTH);
                this.date = instance.get(Calendar.DAY_OF_MONTH);
            }
            int currentYear = this.year;
            // Without a year attribute and with today not set to 1, year stays 0 and the variable
            // is never written.
            if (currentYear <= 0) {
                return;
            }
            int theDayIsWorkday = LunarCalendarHelper.getInstance().theDayIsWorkday(this.date, this.month, currentYear, this.mRoot);
            // The current value is cast to int before the compare. Skipping equal values keeps a
            // render from rewriting an unchanged variable.
            int numberValue = (int) EngineUtils.getNumberValue(this.mName, this.mRoot.getVariables());
            if (numberValue == theDayIsWorkday) {
                return;
            }
            this.workdays.setValue(theDayIsWorkday);
            EffectEngineLog.logDebug("Workday", "setWorkdays === key:" + ("workDay:" + this.year + this.month + this.date) + ",value:" + theDayIsWorkday);
        } catch (Exception e) {
            EffectEngineLog.logError("Workday", e.getMessage());
        }
    }

    private void load(Element element) {
        try {
            // A non-numeric attribute throws NumberFormatException, which stops the remaining
            // attributes from being read. Fields already parsed keep their values and the rest
            // stay 0.
            this.mName = element.getAttribute("name");
            if (!TextUtils.isEmpty(element.getAttribute("year"))) {
                this.year = Integer.parseInt(element.getAttribute("year"));
            }
            if (!TextUtils.isEmpty(element.getAttribute("month"))) {
                this.month = Integer.parseInt(element.getAttribute("month"));
            }
            if (!TextUtils.isEmpty(element.getAttribute("date"))) {
                this.date = Integer.parseInt(element.getAttribute("date"));
            }
            if (!TextUtils.isEmpty(element.getAttribute("today"))) {
                this.today = Integer.parseInt(element.getAttribute("today"));
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug("Workday", "load element ex:" + e.getMessage());
        }
        EffectEngineLog.logDebug("Workday", "name:" + this.mName + ",year:" + this.year + ",month:" + this.month + ",date:" + this.date + ",mIsToday:" + this.today);
        // The variable is created after the try block, so it exists even when parsing failed.
        this.workdays = new DoubleVariable(this.mName, this.mRoot.getVariables());
        updateWorkdays();
    }

    @Override
    public void doRender(Canvas canvas) {
        // Recomputing on each render lets today mode follow a change of date.
        updateWorkdays();
    }
}
