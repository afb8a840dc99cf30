/*
 * Builds the RemoteViews for the 2x2 desktop widget and handles that widget's broadcast callbacks.
 * buildCustomRemoteViews inflates widget_2x2 and packs the path, ids, extras and a themType of 1
 * into a Bundle. It then queues a call of addWidgetView with that Bundle on the view with id
 * widget_layout, which runs when the host applies the views. onReceive lets the parent class
 * consume the intent first through interceptByParent, and only otherwise hands it to updatewidget
 * with this provider's update action and type 1. onDeleted passes removed ids on to deleteWidget.
 */
package com.vivo.effectengine.widget;

import util.EffectEngineLog;

import com.vivo.effectengine.R;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

/**
 * 2x2卡片广播
 */
public final class Widget2x2Provider extends BaseProvider {

    /**
     * Log tag used by every log line in this provider.
     */
    private final String tag = "Widget2x2Provider";
    /**
     * Update action passed to updatewidget; the 4x2 and 4x4 providers each use their own action
     * string, so this one stays specific to the 2x2 size.
     */
    private final String action = "com.vivo.effectengine.widget.action.update2x2";

    @Override
    public RemoteViews buildCustomRemoteViews(Context context, String widgetPath, String widgetExtra, String uuid, String holidayInfo, int widgetId, String source) {
        // Intrinsics.checkNotNullParameter throws at once if widgetPath or source is null;
        // context, uuid, widgetExtra and holidayInfo are allowed to be null.
        Intrinsics.checkNotNullParameter(widgetPath, "widgetPath");
        Intrinsics.checkNotNullParameter(source, "source");
        // When context is null the package name passed to RemoteViews is null.
        RemoteViews mRemoteViews = new RemoteViews(context != null ? context.getPackageName() : null, R.layout.widget_2x2);
        EffectEngineLog.e(tag,"buildCustomRemoteViews-2x2-start");
        Bundle bundle = new Bundle();
        bundle.putString("path", widgetPath);
        bundle.putString("uuid", uuid);
        bundle.putString("widgetExtra", widgetExtra);
        bundle.putString("widgetHolidayInfo", holidayInfo);
        // The id is stored as a string, so 7 becomes "7" and the receiving side must parse it
        // back.
        bundle.putString("widgetId", String.valueOf(widgetId));
        bundle.putString("source",source);
        // themType 1 marks the 2x2 size; the 4x2 and 4x4 providers put 2 and 3 under the same key.
        bundle.putInt("themType",1);
        // setBundle records a reflective call by method name, so "addWidgetView" must match the
        // @RemotableViewMethod in the view class inside widget_layout.
        mRemoteViews.setBundle(R.id.widget_layout, "addWidgetView", bundle);
        EffectEngineLog.e(tag,"buildCustomRemoteViews-2x2-end");
        return mRemoteViews;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        EffectEngineLog.e(tag, "onUpdate, onUpdate:" + appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        EffectEngineLog.e(tag, "onAppWidgetOptionsChanged, appWidgetId: " + appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Runs after the superclass handling so deleteWidget sees the same removed ids.
        deleteWidget(appWidgetIds,context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Throws before any handling if context is null.
        Intrinsics.checkNotNullParameter(context, "context");
        super.onReceive(context, intent);
        EffectEngineLog.e(tag, "onReceive, action:" + (intent != null ? intent.getAction() : null));
        // When the parent class claims the intent, the size-specific update is skipped.
        if (interceptByParent(intent)) {
            return;
        }
        // The type 1 here matches the themType written in buildCustomRemoteViews.
        updatewidget(intent, context, action,1);
    }

    public final String getTag() {
        return tag;
    }

    public final String getAction() {
        return action;
    }
}
