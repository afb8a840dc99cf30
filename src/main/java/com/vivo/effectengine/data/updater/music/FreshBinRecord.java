/*
 * Groups a track listener, the widget root it belongs to and an operation time, all as public
 * mutable fields set once by the constructor. toString prints hash codes instead of contents, for
 * example "FreshBin context = 123; callback = 456; operateTime = 789".
 */
package com.vivo.effectengine.data.updater.music;

import app.updater.MusicWidgetUpdater;

import com.vivo.effectengine.EngineWidgetRoot;

/**
 * 记录回调、控件根及操作时间
 */
public class FreshBinRecord {
    public MusicWidgetUpdater.TrackListener callback;
    public EngineWidgetRoot widgetRoot;
    //操作的时间
    public long operateTime;

    public FreshBinRecord(MusicWidgetUpdater.TrackListener callback, EngineWidgetRoot widgetRoot, long operateTime) {
        this.callback = callback;
        this.widgetRoot = widgetRoot;
        this.operateTime = operateTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FreshBin context = ");
        // Checks both the root and its context, so a root with no context still prints "null;" and
        // never throws.
        if (widgetRoot != null && widgetRoot.getContext() != null) {
            sb.append(widgetRoot.getContext().hashCode());
            sb.append(";");
        } else {
            sb.append("null;");
        }

        sb.append(" callback = ");
        if (callback != null) {
            sb.append(callback.hashCode());
            sb.append(";");
        } else {
            sb.append("null;");
        }

        sb.append(" operateTime = ");
        sb.append(operateTime);

        return sb.toString();
    }
}
