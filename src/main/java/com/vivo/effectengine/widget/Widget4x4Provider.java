/*
 * Builds the RemoteViews for the 4x4 desktop widget and handles its broadcast callbacks.
 * buildCustomRemoteViews inflates widget_4x4, fills a Bundle with path, ids, extras and themType
 * 3, and queues addWidgetView on the widget_layout view. onReceive returns early when
 * interceptByParent consumes the intent, and otherwise calls updatewidget with the 4x4 action and
 * type 3. onDeleted forwards removed ids to deleteWidget.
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
 * 4x4卡片广播
 */
public final class Widget4x4Provider extends BaseProvider {

    private final String tag = "Widget4x4Provider";
    /**
     * Update action handed to updatewidget; it differs from the 2x2 and 4x2 actions.
     */
    private final String action = "com.vivo.effectengine.widget.action.update4x4";


    @Override
    public RemoteViews buildCustomRemoteViews(Context context, String widgetPath, String widgetExtra, String uuid, String holidayInfo, int widgetId, String source) {
        // Throws at once if widgetPath or source is null; the other strings and context may be
        // null.
        Intrinsics.checkNotNullParameter(widgetPath, "widgetPath");
        Intrinsics.checkNotNullParameter(source, "source");
        RemoteViews mRemoteViews = new RemoteViews(context != null ? context.getPackageName() : null, R.layout.widget_4x4);
        EffectEngineLog.e(tag,"buildCustomRemoteViews-4x4-start");
        Bundle bundle = new Bundle();
        bundle.putString("path", widgetPath);
        bundle.putString("uuid", uuid);
        bundle.putString("widgetExtra", widgetExtra);
        bundle.putString("widgetHolidayInfo", holidayInfo);
        // Written as a string, so an id of 12 is stored as "12".
        bundle.putString("widgetId", String.valueOf(widgetId));
        bundle.putString("source",source);
        // themType 3 marks the 4x4 size.
        bundle.putInt("themType",3);
        // The method name must match the @RemotableViewMethod in the view class, or applying the
        // views fails.
        mRemoteViews.setBundle(R.id.widget_layout, "addWidgetView", bundle);
        EffectEngineLog.e(tag,"buildCustomRemoteViews-4x4-end");
        return mRemoteViews;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        EffectEngineLog.e(tag, "onAppWidgetOptionsChanged, appWidgetId: " + appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Runs after the superclass so deleteWidget gets the same ids.
        deleteWidget(appWidgetIds,context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onReceive(context, intent);
        EffectEngineLog.e(tag, "onReceive, action:" + (intent != null ? intent.getAction() : null));
        // Skips the size-specific update when the parent class claims the intent.
        if (interceptByParent(intent)) {
            return;
        }
        // Type 3 matches the themType placed in the Bundle.
        updatewidget(intent, context, action,3);
    }

    public final String getTag() {
        return tag;
    }

    public final String getAction() {
        return action;
    }
}
