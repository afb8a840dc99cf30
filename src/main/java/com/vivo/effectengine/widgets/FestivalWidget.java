/*
 * Publishes festival data for a fixed or current date into a StringVariable named by the name
 * attribute, through LunarCalendarHelper. load reads the year, month, date and today attributes
 * once. When today is 1, each render replaces the stored date with the current one; otherwise the
 * fixed date is reused. Nothing is published while year is not positive.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.text.TextUtils;

import app.engine.data.StringVariable;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.Calendar;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.LunarCalendarHelper;

public class FestivalWidget extends BaseWidget {
    private int day;
    private StringVariable festivalBinding;
    private int month;
    private int today;
    private int year;

    public FestivalWidget(Element el, EngineWidgetRoot root) {
        super(el, root);
        load(el);
    }

    @Override // com.vivo.effectengine.widgets.BaseWidget
    public void doRender(Canvas canvas) {
        updateLunarDate();
    }

    private void updateLunarDate() {
        try {
            // Calendar.MONTH is zero-based, and that value is passed on as is.
            if (this.today == 1) {
                Calendar today = Calendar.getInstance();
                this.year = today.get(Calendar.YEAR);
                this.month = today.get(Calendar.MONTH);
                this.day = today.get(Calendar.DAY_OF_MONTH);
            }
            // year stays 0 when no year attribute was read and today is not 1, so the helper is
            // skipped.
            if (this.year > 0) {
                LunarCalendarHelper.getInstance().setFestivalData(this.festivalBinding, this.year, this.month, this.day, this.mRoot);
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug("Festival", "dealLunarStr error, ex:" + e.getMessage());
        }
    }

    private void load(Element el) {
        try {
            // A bad number stops parsing at that attribute: earlier attributes keep their values
            // and later ones stay 0.
            this.mName = el.getAttribute("name");
            if (!TextUtils.isEmpty(el.getAttribute("year"))) {
                this.year = Integer.parseInt(el.getAttribute("year"));
            }
            if (!TextUtils.isEmpty(el.getAttribute("month"))) {
                this.month = Integer.parseInt(el.getAttribute("month"));
            }
            if (!TextUtils.isEmpty(el.getAttribute("date"))) {
                this.day = Integer.parseInt(el.getAttribute("date"));
            }
            if (!TextUtils.isEmpty(el.getAttribute("today"))) {
                this.today = Integer.parseInt(el.getAttribute("today"));
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug("Festival", "load element ex:" + e.getMessage());
        }
        EffectEngineLog.logDebug("Festival", "name:" + this.mName + ",year:" + this.year + ",month:" + this.month + ",date:" + this.day + ",mIsToday:" + this.today);
        // Created outside the try, so the binding exists even when parsing failed.
        this.festivalBinding = new StringVariable(this.mName, this.mRoot.getVariables());
        updateLunarDate();
    }
}
