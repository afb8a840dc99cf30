/*
 * Keeps a named engine string variable filled with the lunar-calendar label for one cell of a
 * month grid and re-queries it while rendering. load reads name, row and column and creates the
 * variable, then fills it once through updateLunar. doRender checks at most every 200 ms of
 * elapsed time whether the year, month or system first-day-of-week setting differ from the cached
 * values, and re-queries only when the root is a widget. The cached year, month and first day are
 * stored only when updateLunar returns true, so a cell that reports false is queried again on each
 * later check.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.LunarBean;

import util.EffectEngineLog;
import util.LunarCalendarHelper;
import app.engine.data.StringVariable;

import java.util.Calendar;

import org.w3c.dom.Element;

public class LunarWidget extends BaseWidget {

    private static final String TAG = "Lunar";

    /**
     * Grid row, 1 to 6; together with column (1 to 7) it picks the cell passed to
     * LunarCalendarHelper.
     */
    private int row;

    private int column;

    private StringVariable lunarText;

    private int month;

    private int year;

    private int firstDayOfWeek;

    private long lastUpdateTime;

    public LunarWidget(Element element, EngineWidgetRoot root) {
        super(element, root);
        load(element);
    }

    /**
     * Returns true only when the helper's bean reports a lunar value of exactly 1. A row outside
     * 1..6 or a column outside 1..7 returns false and leaves the variable unchanged. Any
     * exception, including a null bean, is logged and also yields false.
     */
    private boolean updateLunar() {
        boolean isHoliday = false;
        try {
            if (row < 1 || row > 6 || column < 1 || column > 7) {
                return isHoliday;
            }
            LunarBean lunarBean = LunarCalendarHelper.getInstance().getMonthSecondLine(this.mRoot, this.row, this.column);
            String validLunarStr = lunarBean.getLunarLabel();
            // An empty or null label is published as "--", so the bound variable never receives an
            // empty value from this path.
            if (TextUtils.isEmpty(validLunarStr)) {
                validLunarStr = "--";
            }
            lunarText.setValue(validLunarStr);
            isHoliday = lunarBean.getLunarValue() == 1;
        } catch (Exception ex) {
            EffectEngineLog.logDebug(TAG, "dealLunarStr error, ex:" + ex.getMessage());
        }
        return isHoliday;
    }

    /**
     * If either attribute fails to parse, the exception is caught and that field keeps its default
     * of 0. For example, a missing row leaves row at 0, which makes updateLunar return early.
     */
    private void load(Element element) {
        try {
            this.mName = element.getAttribute("name");
            this.row = Integer.parseInt(element.getAttribute("row"));
            this.column = Integer.parseInt(element.getAttribute("column"));
        } catch (Exception ex) {
            EffectEngineLog.logDebug(TAG, "load element ex:" + ex.getMessage());
        }
        // The variable is created after the try block, so it is registered under whatever mName
        // held when parsing stopped.
        lunarText = new StringVariable(mName, this.mRoot.getVariables());
        updateLunar();
    }

    @Override
    public void doRender(Canvas canvas) {
        try {
            // elapsedRealtime is monotonic and lastUpdateTime starts at 0, so the first frame
            // always passes the 200 ms check. After that, frames at t and t+150 ms skip the check,
            // and a frame at t+200 ms runs it.
            long now = SystemClock.elapsedRealtime();
            if (now - lastUpdateTime >= 200) {
                Calendar calendar = Calendar.getInstance();
                int curMonth = calendar.get(Calendar.MONTH);
                int curYear = calendar.get(Calendar.YEAR);
                // Falls back to 1 when the system setting is absent.
                int firstDay = Settings.System.getInt(this.mRoot.getContext().getContentResolver(), "calendar_first_day_of_week", 1);
                if ((curYear != this.year || curMonth != this.month || firstDay != firstDayOfWeek) && this.mRoot.isWidget()) {
                    if (updateLunar()) {
                        month = calendar.get(Calendar.MONTH);
                        year = calendar.get(Calendar.YEAR);
                        firstDayOfWeek = firstDay;
                    }
                }
                // The throttle timestamp advances even when nothing was re-queried, so checks stay
                // at least 200 ms apart.
                lastUpdateTime = now;
            }
        } catch (Exception ex) {
            EffectEngineLog.logError(TAG, ex.getMessage());
        }
    }
}
