package com.vivo.effectengine.widgets;

import android.graphics.Canvas;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.FramerateTokenList;

import org.w3c.dom.Element;

/**
 * Asks for frames at its frameRate attribute (an expression, frames per second) while it is
 * visible and not paused: it raises the root's frame rate through its own token, and tells
 * FramerateManager how long until its next frame, which keeps frames coming even while nothing
 * animates.
 */
public class FramerateControllerWidget extends BaseWidget {
    private final FramerateTokenList.FramerateToken mToken;
    private volatile float mFramerate;
    private volatile long mLastFrameTime;
    private boolean mPaused;

    public FramerateControllerWidget(Element element, EngineWidgetRoot root) {
        super(element, root);
        mToken = root.createFramerateToken("FramerateController " + mName);
        root.addFramerateController(this);
    }

    private void updateFramerate() {
        mFramerate = isVisible() && !mPaused ? Math.max(0f, getFramerate()) : 0f;
        mToken.setFramerate(mFramerate);
    }

    @Override
    public void tick(long time) {
        super.tick(time);
        mLastFrameTime = time;
        updateFramerate();
    }

    /**
     * now is in the elapsedRealtime base. Long.MAX_VALUE when no frame is wanted.
     */
    public long getNextDelay(long now) {
        float framerate = mFramerate;
        if (framerate <= 0) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, mLastFrameTime + (long) (1000f / framerate) - now);
    }

    @Override
    public void pause() {
        super.pause();
        mPaused = true;
        updateFramerate();
    }

    @Override
    public void resume() {
        super.resume();
        mPaused = false;
        updateFramerate();
    }

    @Override
    protected void onVisibilityChange(boolean visible) {
        super.onVisibilityChange(visible);
        updateFramerate();
    }

    @Override
    public void doRender(Canvas canvas) {
    }
}
