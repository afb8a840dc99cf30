package com.vivo.effectengine.widgets.text;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.WidgetException;

import app.engine.data.DoubleVariable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

import util.EffectEngineLog;

/**
 * Text showing the current time in the format attribute (a SimpleDateFormat pattern, "HH:mm" when
 * absent). The time is the "time_sys" variable the date-time updater publishes, or the clock before
 * it has.
 */
public class DateTimeWidget extends TextWidget {
    private static final String DEFAULT_FORMAT = "HH:mm";

    private final DoubleVariable mTime;
    private final Date mDate = new Date();
    private SimpleDateFormat mFormat;

    public DateTimeWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        mTime = new DoubleVariable("time_sys", root.getVariables());
        String format = element.getAttribute("format");
        try {
            mFormat = new SimpleDateFormat(format.isEmpty() ? DEFAULT_FORMAT : format, Locale.getDefault());
        } catch (IllegalArgumentException e) {
            EffectEngineLog.logError("DateTimeWidget", "illegal format " + format);
            mFormat = new SimpleDateFormat(DEFAULT_FORMAT, Locale.getDefault());
        }
    }

    @Override
    protected String getText() {
        Double time = mTime.getValue();
        mDate.setTime(time != null ? time.longValue() : System.currentTimeMillis());
        return mFormat.format(mDate);
    }
}
