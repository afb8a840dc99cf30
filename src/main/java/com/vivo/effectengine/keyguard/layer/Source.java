package com.vivo.effectengine.keyguard.layer;

import util.EffectEngineLog;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * One Layer-Source element: the image a layer shows from a time, in ms, into each pass.
 */
public class Source {
    private LayerKeyFrame mKeyFrame;
    private long mTime;

    /**
     * An element without src gives no key frame; a missing or bad time counts as 0.
     */
    public Source(EngineWidgetRoot engineWidgetRoot, Element source) {
        String src = source.getAttribute("src");
        try {
            String time = source.getAttribute("time");
            if (!TextUtils.isEmpty(time)) {
                mTime = Double.valueOf(time).longValue();
            }
        } catch (NumberFormatException e) {
            EffectEngineLog.logWarning(Layer.TAG, "Layer-Source time error: " + e);
        }
        if (!TextUtils.isEmpty(src)) {
            mKeyFrame = new LayerKeyFrame(src, mTime);
        }
    }

    public LayerKeyFrame getKeyFrame() {
        return mKeyFrame;
    }

    public long getTime() {
        return mTime;
    }
}
