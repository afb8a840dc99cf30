/*
 * Root layout that hosts the engine's views and forwards game-pad key codes to the renderer. Key
 * events are logged, game-pad keys are queued on the render controller given to the two-argument
 * constructor, and every event continues through normal dispatch. Drawing errors are caught and
 * logged.
 */
package com.vivo.effectengine.view;

import widget.command.VibrationHelper;

import util.EffectEngineLog;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.vivo.effectengine.BaseRendererController;

public class EngineViewContainer extends RelativeLayout {
    private static final String TAG = "EngineViewContainer";
    /**
     * Set only by the constructor that takes a renderer; the XML-style constructors leave it null.
     */
    protected BaseRendererController mRenderController;

    public EngineViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EngineViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EngineViewContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public EngineViewContainer(Context context, BaseRendererController renderController) {
        super(context);
        this.mRenderController = renderController;
    }

    @Override // android.view.ViewGroup, android.view.ViewParent, android.view.View
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            int keyCode = event.getKeyCode();
            EffectEngineLog.logInfo(TAG, "dispatchKeyEvent: " + keyCode);
            if (VibrationHelper.isGamePadKey(keyCode)) {
                this.mRenderController.enqueueKey(keyCode);
            }
        }
        // Queuing the key does not consume the event, so child views still receive it.
        return super.dispatchKeyEvent(event);
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        try {
            // An exception from the parent's drawing is logged with its message and does not
            // propagate.
            super.onDraw(canvas);
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "onDraw ex:" + e.getMessage());
        }
    }
}
