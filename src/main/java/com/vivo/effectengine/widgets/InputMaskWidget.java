/*
 * Touch target that shows a bitmap loaded from a raw resource and reports taps on it. The
 * constructor records the comma-separated bind attribute as keys, and for exactly two keys it
 * stores the pair both ways in the root's bind map. onTouch converts event coordinates into the
 * root's space, tests them against the widget bounds shifted by the parent offset, and tracks
 * press state across down, move, up and cancel events. A completed Up with a non-empty bind name
 * is the one action that leads to a call on the root's editor callback. fadeIn and fadeOut swap in
 * an alpha animator that getAlpha then reads when drawing.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;
import kotlin.text.StringsKt;

import util.EffectEngineLog;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class InputMaskWidget extends AnimatedWidget {
    private final static String TAG = "InputMaskWidget";

    public static final InputMaskWidget.Companion Companion = new InputMaskWidget.Companion();

    /**
     * Set by a down inside the bounds and cleared by up, cancel and pause; up and cancel act only
     * while it is set.
     */
    private boolean pressed;

    private boolean inside;

    /**
     * Uptime of the last Up inside the bounds, used to detect a double tap.
     */
    private long lastTapTime;

    /**
     * Position of the previous down inside the bounds, in root coordinates, used for the
     * double-tap distance check.
     */
    private float lastDownX;

    private float lastDownY;

    private float touchX;

    private float touchY;

    private Paint paint = new Paint();

    private Bitmap bitmap;

    /**
     * Null until fadeIn or fadeOut is first called; after that getAlpha reads from it instead of
     * the superclass.
     */
    private IntAnimator alphaAnimator;

    /**
     * Holds the keys from the bind attribute in written order, since a LinkedHashSet keeps
     * insertion order and drops duplicates.
     */
    private final Set bindKeys;

    private final String bindName;

    @Override
    public void onRenderThreadStoped() {
    }

    /**
     * Every action is logged, but only Up with a non-empty bind name and an editor callback
     * present produces a call. callMethod then receives 0L, a JSON string such as {"bind":"a,b"}
     * carrying the raw bind text, and an array holding one plain Object; exceptions from it are
     * only logged.
     */
    private void dispatchAction(ButtonWidget.TouchAction action) {
        if (this.mRoot.isWidget()) {
            EffectEngineLog.logInfo(TAG, "path:" + this.mRoot.getXmlPath() + " , id:" + this.mRoot.getWidgetId());
        }
        EffectEngineLog.logError(TAG, "action  " + action);

        if (action == ButtonWidget.TouchAction.Up && !TextUtils.isEmpty(this.bindName)) {
            EffectEngineLog.logError(TAG, "action XXXX 1 " + action);
            if (this.mRoot.getEditorCallback() != null) {
                try {
                    EffectEngineLog.logError(TAG, "action XXXX 2 " + action);
                    JSONObject object = new JSONObject();
                    object.put("bind", this.bindName);
                    EffectEngineLog.logError(TAG, "action json " + object);
                    this.mRoot.getEditorCallback().callMethod(0L, object.toString(), new Object[]{new Object()});
                } catch (Exception e) {
                    EffectEngineLog.logDebug(TAG, "callMethod " + e);
                }
            }

            EffectEngineLog.logError(TAG, "action XXXX " + action);
        }
    }

    @Override
    public void onKeyDown(int key) {
        super.onKeyDown(key);
        EffectEngineLog.logInfo(TAG, "onKeyDown : " + key);
    }

    /**
     * Called for a release outside the bounds, in place of an Up action.
     */
    private void onReleaseMiss() {
        this.onAction();
    }

    private void onAction() {
    }

    @Override
    public void doRender(Canvas c) {
        // Without a decoded bitmap nothing is drawn.
        if (this.bitmap == null) {
            return;
        }
        this.paint.setAlpha(this.getAlpha());
        int left = (int) this.getX();
        int top = (int) this.getY();
        Rect rect1 = new Rect();
        // The whole bitmap (rect2) is scaled into a square at (x, y) whose side is mAni.getSize(),
        // whatever the bitmap's aspect ratio.
        rect1.set(left, top, (int) (left + this.mAni.getSize()), (int) (top + this.mAni.getSize()));
        Rect rect2 = new Rect();
        rect2.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
        c.drawBitmap(this.bitmap, rect2, rect1, this.paint);
    }

    public final Set getBindKeys() {
        return this.bindKeys;
    }

    @Override
    public void end() {
        super.end();
    }

    @Override
    public int getAlpha() {
        // Before any fade, alpha comes from the superclass; after one, it comes from the
        // animator's current value.
        if (this.alphaAnimator == null) {
            return super.getAlpha();
        } else {
            return this.alphaAnimator.currentValue();
        }
    }

    @Override
    protected float getLeft() {
        return this.getX();
    }

    @Override
    protected float getTop() {
        return this.getY();
    }

    @Override
    public boolean hasAnimationRunning() {
        return super.hasAnimationRunning();
    }

    public final void fadeIn() {
        // Replaces any existing alpha animator with one built from 0, 255 and 100L, then starts
        // it.
        this.alphaAnimator = new IntAnimator(0, 255, 100L);
        this.alphaAnimator.start();
    }

    @Override
    public void init() {
        super.init();
    }

    public final void fadeOut() {
        this.alphaAnimator = new IntAnimator(255, 0, 100L);
        this.alphaAnimator.start();
    }

    public final boolean hitTest(float x, float y) {
        // Bounds are the widget position plus the parent's offset, extended by width and height,
        // with inclusive edges. For example, at left 50 and width 120, any x from 50 to 170 hits.
        float parentTop = this.mParent != null ? this.mParent.getParentTop() : 0.0f;
        float parentLeft = this.mParent != null ? this.mParent.getParentLeft() : 0.0f;
        float top = this.getTop();
        float left = parentLeft + this.getLeft();

        EffectEngineLog.logInfo(TAG, "touched x:" + left + " x:" + (left + this.getWidth()));
        float y1 = parentTop + top;
        EffectEngineLog.logInfo(TAG, "touched y:" + y1 + " y:" + (y1 + this.getHeight()));
        return x >= left && x <= left + this.getWidth() && y >= y1 && y <= y1 + this.getHeight();
    }

    public final void load(Element element, EngineWidgetRoot root) throws WidgetException {
        if (element == null) {
            EffectEngineLog.logError(TAG, "null element");
            throw new WidgetException("null element");
        }
    }

    @Override
    public void reset(long rotateOffset) {
        super.reset(rotateOffset);
    }

    @Override
    public void pause() {
        super.pause();
        // Clearing the press means an Up that arrives after resume is not treated as a tap.
        this.pressed = false;
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        EffectEngineLog.logInfo(TAG, "ButtonWidget-onTouch-widgetId:" + this.mRoot.getWidgetId() + " " + event);
        // In a widget root whose id is "0", every event is consumed without hit testing or any
        // action.
        if (this.mRoot.isWidget() && TextUtils.equals("0", this.mRoot.getWidgetId())) {
            return true;
        } else {
            if (!this.isVisible()) {
                return false;
            } else {
                float x;
                float y;
                // Widget roots add the root translation and then divide by the event scale: event
                // x 300, translation 100 and scale 2 give 200. Other roots divide by the matrix
                // scale, and in edit mode also by the display scale.
                if (this.mRoot.isWidget()) {
                    float eventScale = this.mRoot.getEventScale();
                    x = (event.getX() + this.mRoot.getTranslateX()) / eventScale;
                    y = (event.getY() + this.mRoot.getTranslateY()) / eventScale;
                } else {
                    float matrixScale = this.mRoot.getMatrixScale();
                    x = event.getX() / matrixScale;
                    y = event.getY() / matrixScale;
                    if (this.mRoot.mIsEditMode) {
                        x /= this.mRoot.mRootDisplay.scale;
                        y /= this.mRoot.mRootDisplay.scale;
                    }
                }

                this.touchX = x;
                this.touchY = y;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        EffectEngineLog.logInfo(TAG, "ACTION_DOWN : " + event);
                        if (this.hitTest(x, y)) {
                            EffectEngineLog.logInfo(TAG, "ACTION_DOWN : touched" + event);
                            this.pressed = true;
                            this.inside = true;
                            this.dispatchAction(ButtonWidget.TouchAction.Down);
                            // Elapsed time since the last Up inside the bounds.
                            long lastActionUpTimeStamp = SystemClock.uptimeMillis() - this.lastTapTime;
                            int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
                            if (lastActionUpTimeStamp <= (long) doubleTapTimeout) {
                                float dx = x - this.lastDownX;
                                float dy = y - this.lastDownY;
                                int touchSlop = ViewConfiguration.get(this.mRoot.getContext()).getScaledDoubleTapSlop();
                                // Squared distances avoid a square root. With a slop of 100, dx 30
                                // and dy 40 give 2500, which is under 10000, so this Down is
                                // followed by Double.
                                if (dx * dx + dy * dy < touchSlop * touchSlop) {
                                    this.dispatchAction(ButtonWidget.TouchAction.Double);
                                }
                            }

                            // Stored after the comparison so that the next down is measured
                            // against this one.
                            this.lastDownX = x;
                            this.lastDownY = y;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // An Up counts only if the matching down hit the widget. A release outside
                        // calls onReleaseMiss and leaves lastTapTime unchanged.
                        if (this.pressed) {
                            if (this.hitTest(x, y)) {
                                EffectEngineLog.logInfo(TAG, "performAction(ButtonAction.Up);");
                                this.dispatchAction(ButtonWidget.TouchAction.Up);
                                this.lastTapTime = SystemClock.uptimeMillis();
                            } else {
                                this.onReleaseMiss();
                            }

                            this.pressed = false;
                            this.inside = false;
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Move events are consumed only while the pointer stays inside the bounds.
                        this.inside = this.hitTest(x, y);
                        return this.inside;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // Cancel and outside dispatch Cancel only for an active press, then return
                        // false even though they were handled.
                        if (this.pressed) {
                            this.dispatchAction(ButtonWidget.TouchAction.Cancel);
                            this.inside = false;
                            this.pressed = false;
                            return false;
                        }
                }

                return false;
            }
        }
    }

    public InputMaskWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        this.bindKeys = new LinkedHashSet();
        load(element, root);
        this.bindName = element.getAttribute("bind");
        if (this.bindName != null) {
            // Splits on commas with no limit and keeps empty parts, so "a,b" gives [a, b].
            List list = StringsKt.split(this.bindName, new String[]{","}, false, 0);
            if (!list.isEmpty()) {
                this.bindKeys.addAll(list);
                if (list.size() == 2) {
                    // 双向记录绑定关系
                    Map bindPairMap;
                    // For "a,b" the map gains a to b and b to a. With one key, or with three or
                    // more, nothing is stored.
                    if (root != null && (bindPairMap = root.mBindPairMap) != null) {
                        bindPairMap.put(list.get(0), list.get(1));
                    }

                    if (root != null && (bindPairMap = root.mBindPairMap) != null) {
                        bindPairMap.put(list.get(1), list.get(0));
                    }
                }
            }
        }

        // Decode failures are ignored and leave bitmap null, so doRender draws nothing. The stream
        // is closed in finally whether or not decoding succeeded.
        InputStream is = null;
        try {
            is = this.mRoot.getContext().getResources().openRawResource(R.raw.effect_input_mask);
            if (is != null) {
                this.bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
