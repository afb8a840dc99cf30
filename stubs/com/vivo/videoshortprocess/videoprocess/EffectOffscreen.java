/*
 * Stand-in for the vendor liquid render engine's EffectOffscreen (com.vivo.videoshortprocess), which
 * no package registry serves. It keeps the size, effect type and parameters it is given, runs an
 * effect for its effectTime and asks for frames while it runs; it draws nothing.
 */
package com.vivo.videoshortprocess.videoprocess;

import android.content.Context;
import android.os.SystemClock;

import com.vivo.videoshortprocess.ImageProcessRenderEngine;

public class EffectOffscreen {
    private final Context mContext;
    private int mWidth;
    private int mHeight;
    private int mEffectType;
    private ImageProcessRenderEngine.LiquidParam mParam;
    private boolean mRunning;
    private long mStartTime;
    private long mFrames;

    public EffectOffscreen(Context context) {
        mContext = context;
    }

    public void init(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void start(int effectType, ImageProcessRenderEngine.LiquidParam param) {
        mEffectType = effectType;
        mParam = param;
        mStartTime = SystemClock.uptimeMillis();
        mRunning = true;
    }

    /**
     * Takes the latest parameters; while the effect runs they ask for a frame.
     */
    public void setEffectParam(int effectType, ImageProcessRenderEngine.LiquidParam param) {
        mEffectType = effectType;
        mParam = param;
        if (param != null) {
            param.needFresh = isRenderEnded() ? 0 : 1;
        }
    }

    public void render(int texture) {
        if (!isRenderEnded()) {
            mFrames++;
        }
    }

    /**
     * True when stopped, or once effectTime (when positive) has passed since start.
     */
    public boolean isRenderEnded() {
        if (!mRunning) {
            return true;
        }
        return mParam != null && mParam.effectTime > 0
                && SystemClock.uptimeMillis() - mStartTime >= mParam.effectTime;
    }

    public void stop() {
        mRunning = false;
    }

    public void releaseResources() {
        mRunning = false;
        mParam = null;
    }
}
