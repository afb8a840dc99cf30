package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

/**
 * Base of every theme element built by WidgetFactory. It keeps the attributes all elements share
 * (name, visibility, category, alignment, frame rate) and the lifecycle the root fans out through
 * WidgetGroup. Elements with a position, size or keyframe animations extend AnimatedWidget.
 */
public abstract class BaseWidget {
    /**
     * Sent by subclasses some time after they stop animating (ImageWidget 30 s after a GIF stops,
     * VariableWidget when its animation has ended while idle). The widget then drops what it can
     * load again.
     */
    protected static final int MSG_CLEAR_MEMORY = 997;

    private static final int ALIGN_START = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_END = 2;

    protected EngineWidgetRoot mRoot;
    protected WidgetGroup mParent;
    protected String mName;
    protected boolean mHasName;
    protected Handler mHandler;
    protected boolean mPressed;
    protected boolean mTouchable;
    protected long clickTime;

    private Expression mVisibility;
    private Expression mFramerate;
    private String mCategory;
    private int mAlign;
    private int mAlignV;
    /**
     * show(false) hides, setShouldHide(true) hides, and a category the root switched off hides.
     */
    private boolean mShown = true;
    private boolean mShouldHide;
    private boolean mCategoryHidden;
    private boolean mVisible = true;
    private long mLastTickTime = Long.MIN_VALUE;

    public BaseWidget(Element element, EngineWidgetRoot root) {
        mRoot = root;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMsg(msg);
            }
        };
        if (element != null) {
            mName = element.getAttribute("name");
            mHasName = !TextUtils.isEmpty(mName);
            // "true" and "false" are plain switches; anything else is an expression, visible
            // while it is above 0.
            String visibility = element.getAttribute("visibility");
            if ("false".equalsIgnoreCase(visibility)) {
                mShown = false;
                mVisible = false;
            } else if (!"true".equalsIgnoreCase(visibility)) {
                mVisibility = Expression.build(visibility, root);
            }
            mCategory = element.getAttribute("category");
            mAlign = parseAlign(element.getAttribute("align"));
            mAlignV = parseAlign(element.getAttribute("alignV"));
            mFramerate = Expression.build(element.getAttribute("frameRate"), root);
        }
    }

    /**
     * left/top is the default; center and right/bottom move the box so that x/y is its centre or
     * its far edge.
     */
    private static int parseAlign(String align) {
        if ("center".equalsIgnoreCase(align)) {
            return ALIGN_CENTER;
        }
        if ("right".equalsIgnoreCase(align) || "bottom".equalsIgnoreCase(align)) {
            return ALIGN_END;
        }
        return ALIGN_START;
    }

    /**
     * Recomputes visibility and tells the widget when it flips.
     */
    private void updateVisibility() {
        boolean visible = mShown && !mShouldHide && !mCategoryHidden
                && (mVisibility == null || evaluate(mVisibility) > 0);
        if (visible != mVisible) {
            mVisible = visible;
            onVisibilityChange(visible);
            mRoot.requestRender();
        }
    }

    public abstract void doRender(Canvas canvas);

    /**
     * Draws the widget when it is visible, rotated by its rotation around its pivot. Each
     * doRender places itself at its own x/y (getLeft/getTop) and applies its own alpha.
     */
    public void render(Canvas canvas) {
        if (!isVisible()) {
            return;
        }
        float rotation = getRotation();
        if (rotation == 0) {
            doRender(canvas);
            return;
        }
        int count = canvas.save();
        canvas.rotate(rotation, getLeft() + getPivotX(), getTop() + getPivotY());
        doRender(canvas);
        canvas.restoreToCount(count);
    }

    /**
     * Expressions tick the widget they read on demand, so the same time can arrive twice; the
     * second call does nothing.
     */
    public void callTick(long time) {
        if (time == mLastTickTime) {
            return;
        }
        mLastTickTime = time;
        updateVisibility();
        tick(time);
    }

    public void tick(long time) {
    }

    public void init() {
        mLastTickTime = Long.MIN_VALUE;
        updateVisibility();
    }

    public void end() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void onSleep() {
    }

    public void onWakeUp() {
    }

    public void onExpose() {
    }

    public void hiboardQuit() {
    }

    public void onRenderThreadStoped() {
    }

    public void onKeyDown(int keyCode) {
    }

    public void reset() {
        reset(SystemClock.elapsedRealtime());
    }

    /**
     * time is in the elapsedRealtime base, like the root's ticks.
     */
    public void reset(long time) {
        mRoot.requestRender();
    }

    /**
     * Returns true when the event was handled. The base handles none.
     */
    public boolean onTouch(MotionEvent event) {
        return false;
    }

    protected void onVisibilityChange(boolean visible) {
    }

    /**
     * The root switches the battery categories (BatteryFull, Charging, BatteryLow, Normal). A
     * widget with a matching category attribute follows the switch; others are not affected.
     */
    public void showCategory(String category, boolean show) {
        if (!TextUtils.isEmpty(mCategory) && mCategory.equals(category)) {
            mCategoryHidden = !show;
            updateVisibility();
        }
    }

    public boolean hasAnimationRunning() {
        return false;
    }

    public BaseWidget findWidget(String name) {
        if (!TextUtils.isEmpty(mName) && mName.equals(name)) {
            return this;
        }
        return null;
    }

    public void setParent(WidgetGroup parent) {
        mParent = parent;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void show(boolean show) {
        mShown = show;
        updateVisibility();
    }

    public void setShouldHide(boolean hide) {
        mShouldHide = hide;
        updateVisibility();
    }

    /**
     * Called after a command assigned a new value to the variable this widget publishes.
     */
    public void onUpdate(Object value) {
        mRoot.requestRender();
    }

    /**
     * A command asked the widget to play its animation again. Widgets that hold a run state while
     * it plays override this.
     */
    public void releaseAnimationState() {
        mRoot.requestRender();
    }

    public void handleMsg(Message msg) {
        if (msg.what == MSG_CLEAR_MEMORY) {
            releaseRunState();
            clearMemory();
        }
    }

    /**
     * Drops references kept for running (bitmaps and such); drawing loads them again. The base
     * keeps none.
     */
    public void releaseRunState() {
    }

    /**
     * Drops caches that can be rebuilt. The base keeps none.
     */
    public void clearMemory() {
    }

    public String getTag() {
        return getClass().getSimpleName();
    }

    // Geometry, in scaled pixels. Elements without a position report the origin and no size.

    public float getX() {
        return 0;
    }

    public float getY() {
        return 0;
    }

    /**
     * Negative when no width is set.
     */
    public float getWidth() {
        return -1;
    }

    /**
     * Negative when no height is set.
     */
    public float getHeight() {
        return -1;
    }

    public float getMaxWidth() {
        return getWidth();
    }

    public float getMaxHeight() {
        return getHeight();
    }

    public int getAlpha() {
        return 255;
    }

    public float getRotation() {
        return 0;
    }

    /**
     * Relative to the widget's left edge.
     */
    public float getPivotX() {
        return 0;
    }

    /**
     * Relative to the widget's top edge.
     */
    public float getPivotY() {
        return 0;
    }

    /**
     * Shapes given in absolute coordinates are moved by the widget position.
     */
    public float getOffsetX() {
        return getX();
    }

    public float getOffsetY() {
        return getY();
    }

    /**
     * The frameRate attribute, 0 when absent.
     */
    public float getFramerate() {
        return (float) evaluate(mFramerate);
    }

    protected float getLeft() {
        return getLeft(getX(), getWidth());
    }

    protected float getTop() {
        return getTop(getY(), getHeight());
    }

    /**
     * The left edge of a box of width w placed at x with this widget's align attribute.
     */
    protected float getLeft(float x, float w) {
        if (w <= 0) {
            return x;
        }
        switch (mAlign) {
            case ALIGN_CENTER:
                return x - w / 2;
            case ALIGN_END:
                return x - w;
            default:
                return x;
        }
    }

    /**
     * The top edge of a box of height h placed at y with this widget's alignV attribute.
     */
    protected float getTop(float y, float h) {
        if (h <= 0) {
            return y;
        }
        switch (mAlignV) {
            case ALIGN_CENTER:
                return y - h / 2;
            case ALIGN_END:
                return y - h;
            default:
                return y;
        }
    }

    /**
     * 0 for a null expression, which is what an absent attribute builds.
     */
    protected double evaluate(Expression expression) {
        if (expression == null) {
            return 0;
        }
        return expression.evaluate(mRoot.getVariables());
    }

    /**
     * Theme units to screen pixels.
     */
    protected float scale(double value) {
        return (float) (value * mRoot.getScale());
    }

    /**
     * Screen pixels to theme units.
     */
    protected float descale(float value) {
        return value / mRoot.getScale();
    }
}
