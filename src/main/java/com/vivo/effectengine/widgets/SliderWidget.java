/*
 * Drives a handle along a track from touch input and publishes how far along it is. A down event
 * inside the handle starts a drag and records the touch point and current progress. Each move
 * projects the drag onto the track and sets a progress clamped to 0..1. Up or cancel ends the
 * drag. The shared mMoving flag picks which child group is drawn, ticked and checked for
 * animation. Rendering shifts the canvas by progress times the track vector, and lifecycle calls
 * are forwarded to both groups.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import app.engine.data.DoubleVariable;

import org.w3c.dom.Element;

import util.EngineUtils;

/**
 * A handle (x, y, w, h) dragged along a straight track from x/y to endX/endY (theme units; an
 * absent end keeps that axis). Its Normal and Pressed children are the handle's look, drawn where
 * the handle is, Pressed while it is held. The position on the track, 0 at the start and 1 at the
 * end, is published as the variable name.value and stays where the handle is let go.
 */
public class SliderWidget extends AnimatedWidget {
    private static final String TAG = "SliderWidget";

    private WidgetGroup mNormalGroup;
    private WidgetGroup mPressedGroup;
    private final Expression mEndX;
    private final Expression mEndY;
    private DoubleVariable mValueVar;
    protected boolean mMoving;
    protected float mProgress;
    private float mDownX;
    private float mDownY;
    private float mDownProgress;

    public SliderWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        Element group = EngineUtils.findChildIgnoreCase(element, "Pressed");
        if (group != null) {
            mPressedGroup = new WidgetGroup(group, root, false);
        }
        group = EngineUtils.findChildIgnoreCase(element, "Normal");
        if (group != null) {
            mNormalGroup = new WidgetGroup(group, root, false);
        }
        mEndX = Expression.build(element.getAttribute("endX"), root);
        mEndY = Expression.build(element.getAttribute("endY"), root);
        // The variable exists only for a named slider; an unnamed one keeps its progress in
        // mProgress alone.
        if (mHasName) {
            mValueVar = new DoubleVariable(mName, "value", root.getVariables());
            mValueVar.setValue(0);
        }
        mTouchable = true;
    }

    private WidgetGroup getActiveGroup() {
        // Pressed is shown only during a drag and only if it was declared; otherwise Normal, which
        // may also be null, in which case nothing is drawn.
        return mMoving && mPressedGroup != null ? mPressedGroup : mNormalGroup;
    }

    /**
     * The track from the start to the end, in screen pixels.
     */
    private float getTrackX() {
        // A null end expression means no travel on that axis. Example: if scale(evaluate(mEndX))
        // is 400 and getX() is 100, the track is 300, so progress 0.5 draws the handle 150 to the
        // right.
        return mEndX == null ? 0 : scale(evaluate(mEndX)) - getX();
    }

    private float getTrackY() {
        return mEndY == null ? 0 : scale(evaluate(mEndY)) - getY();
    }

    protected void setProgress(float progress) {
        mProgress = progress;
        if (mValueVar != null) {
            mValueVar.setValue(progress);
        }
        mRoot.requestRender();
    }

    /**
     * Hit test in root coordinates against the handle where it is now.
     */
    private boolean handleContains(float x, float y) {
        // The parent's offsets turn the widget-local position into root coordinates, the same
        // space onTouch produces by dividing by the matrix scale.
        float left = getLeft() + mProgress * getTrackX() + (mParent != null ? mParent.getParentLeft() : 0);
        float top = getTop() + mProgress * getTrackY() + (mParent != null ? mParent.getParentTop() : 0);
        return x >= left && x <= left + getWidth() && y >= top && y <= top + getHeight();
    }

    @Override
    public void doRender(Canvas canvas) {
        WidgetGroup group = getActiveGroup();
        if (group == null) {
            return;
        }
        // Saving and restoring keeps the progress translation from reaching anything drawn after
        // this widget.
        int count = canvas.save();
        canvas.translate(mProgress * getTrackX(), mProgress * getTrackY());
        group.render(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (!isVisible()) {
            return false;
        }
        // Dividing by the root's matrix scale maps view pixels into the coordinates handleContains
        // compares against.
        float x = event.getX() / mRoot.getMatrixScale();
        float y = event.getY() / mRoot.getMatrixScale();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // mTouchable gates only the start of a drag; a drag already under way keeps
                // receiving moves.
                if (mTouchable && handleContains(x, y)) {
                    mMoving = true;
                    mDownX = x;
                    mDownY = y;
                    // The down point and starting progress let each move be measured from the
                    // press, not from the previous move.
                    mDownProgress = mProgress;
                    if (mPressedGroup != null) {
                        // Resetting the pressed look restarts its animations on every new press.
                        mPressedGroup.reset();
                    }
                    mRoot.requestRender();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mMoving) {
                    // The drag projected on the track, as a share of the track's length.
                    float trackX = getTrackX();
                    float trackY = getTrackY();
                    float length2 = trackX * trackX + trackY * trackY;
                    if (length2 > 0) {
                        // Example: track (300, 0) and a drag 150 right give 150 * 300 / 90000 =
                        // 0.5, so a press at 0.2 moves to 0.7; a press at 0.8 would clamp to 1. A
                        // zero-length track leaves progress unchanged but still consumes the move.
                        float moved = ((x - mDownX) * trackX + (y - mDownY) * trackY) / length2;
                        setProgress(Math.max(0f, Math.min(1f, mDownProgress + moved)));
                    }
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Progress is left where the handle was released; only the look returns to Normal,
                // restarted from its beginning.
                if (mMoving) {
                    mMoving = false;
                    if (mNormalGroup != null) {
                        mNormalGroup.reset();
                    }
                    mRoot.requestRender();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void callTick(long time) {
        super.callTick(time);
        // Only the visible, active group advances, so the hidden look's animations do not run
        // behind the scenes.
        WidgetGroup group = getActiveGroup();
        if (isVisible() && group != null) {
            group.callTick(time);
        }
    }

    @Override
    public void init() {
        super.init();
        if (mNormalGroup != null) {
            mNormalGroup.init();
        }
        if (mPressedGroup != null) {
            mPressedGroup.init();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mNormalGroup != null) {
            mNormalGroup.pause();
        }
        if (mPressedGroup != null) {
            mPressedGroup.pause();
        }
        // Pausing drops a drag in progress without rendering or changing progress.
        mMoving = false;
    }

    @Override
    public void resume() {
        super.resume();
        if (mNormalGroup != null) {
            mNormalGroup.resume();
        }
        if (mPressedGroup != null) {
            mPressedGroup.resume();
        }
    }

    @Override
    public void reset(long time) {
        super.reset(time);
        if (mNormalGroup != null) {
            mNormalGroup.reset(time);
        }
        if (mPressedGroup != null) {
            mPressedGroup.reset(time);
        }
    }

    @Override
    public boolean hasAnimationRunning() {
        if (super.hasAnimationRunning()) {
            return true;
        }
        WidgetGroup group = getActiveGroup();
        // The active group's animations count only while the slider is visible, matching callTick.
        return isVisible() && group != null && group.hasAnimationRunning();
    }
}
