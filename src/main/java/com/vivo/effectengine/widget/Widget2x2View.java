/*
 * Lays out the 2x2 widget's content inside a RemoteViews layout. addWidgetView is marked
 * @RemotableViewMethod so a RemoteViews setBundle call can reach it. It receives the Bundle built
 * by the 2x2 provider and passes it to the inherited initView with span values 2 and 2.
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
 * 桌面小组件的布局管理view 2x2
 */
@RemoteViews.RemoteView
public final class Widget2x2View extends BaseRelativeLayout {

    public Widget2x2View(Context context) {
        super(context);
    }

    public Widget2x2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor logs, and it is the one used when the view is inflated from XML.
        EffectEngineLog.e(getTAG(), "Widget2x2View2 init");
    }

    public Widget2x2View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 跳转桌面调用这个方法来进行widget的组装
     */
    @RemotableViewMethod
    @Override
    public void addWidgetView(Bundle bundle) {
        // Throws if the host delivers a null Bundle.
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        // Span values follow the order of the class name, here 2 then 2.
        initView(bundle, 2, 2);
    }

}
