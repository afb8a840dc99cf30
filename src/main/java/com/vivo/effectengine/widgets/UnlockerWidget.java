package com.vivo.effectengine.widgets;

import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * A slider that unlocks: released at the end of its track (endX/endY) it unlocks the screen, and
 * otherwise springs back to its start. While one unlocker is dragged the others ignore touches.
 */
public class UnlockerWidget extends SliderWidget {

    public UnlockerWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        boolean wasMoving = mMoving;
        boolean handled = super.onTouch(event);
        if (!wasMoving && mMoving) {
            mRoot.startUnlockMoving(this);
        } else if (wasMoving && !mMoving) {
            boolean reachedEnd = event.getActionMasked() == MotionEvent.ACTION_UP && mProgress >= 1f;
            mRoot.endUnlockMoving(this);
            setProgress(0f);
            if (reachedEnd) {
                mRoot.unlocked(0);
            }
        }
        return handled;
    }

    /**
     * The root tells every unlocker when one starts moving.
     */
    public void onUnlockMovingStart(UnlockerWidget unlocker) {
        if (unlocker != this) {
            mTouchable = false;
        }
    }

    public void onUnlockMovingEnd(UnlockerWidget unlocker) {
        mTouchable = true;
    }
}
