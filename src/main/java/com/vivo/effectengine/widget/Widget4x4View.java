/*
 * Lays out the 4x4 widget's content inside a RemoteViews layout. addWidgetView is marked
 * @RemotableViewMethod so a RemoteViews setBundle call can reach it. It takes the Bundle built by
 * the 4x4 provider and passes it to the inherited initView with span values 4 and 4.
 */
package com.vivo.effectengine.widget;

import util.EffectEngineLog;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.widget.RemoteViews;

import kotlin.jvm.internal.Intrinsics;

/**
 * 桌面小组件的布局管理view 4x4
 */
@RemoteViews.RemoteView
public final class Widget4x4View extends BaseRelativeLayout {

    public Widget4x4View(Context context) {
        super(context);
    }

    public Widget4x4View(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor logs, and it is the one used for inflation from XML.
        EffectEngineLog.e(getTAG(), "Widget4x4View init");
    }

    public Widget4x4View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 跳转桌面调用这个方法来进行widget的组装
     */
    @RemotableViewMethod
    @Override
    public void addWidgetView(Bundle bundle) {
        // Throws if the delivered Bundle is null.
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        // Span values follow the class name's order, 4 then 4.
        initView(bundle, 4, 4);
    }

}
