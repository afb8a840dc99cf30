/*
 * Implements a scratch-off surface. It keeps an offscreen bitmap covered by a source image or a
 * solid fill, and erases it along the touch path with a CLEAR-mode stroke before drawing it onto
 * the frame canvas. The constructor loads the weight, color and Trigger children, then builds the
 * erasing paint. init sizes the surface and fill bitmaps, paints the first cover and starts the
 * triggers. onTouch records strokes and fires triggers by action type. tick refreshes the source,
 * stroke width and fill. pause and resume repaint the cover and detach or attach the triggers, and
 * end recycles the surface, so init must run before rendering or any of those calls.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import util.ColorSpec;
import util.EngineUtils;
import widget.command.CommandTrigger;
import app.engine.data.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScratchWidget extends AnimatedWidget {

    /**
     * Default stroke width before scaling. tick replaces the scaled value whenever a weight
     * expression exists.
     */
    private static float baseStrokeWidth = 1.0F;

    private Xfermode clearMode;
    private Bitmap fillBitmap;
    private int fillColor;
    private ColorSpec fillColorSource;
    private float strokeWidth;
    protected ImageLoader bitmapSource;
    protected Bitmap sourceBitmap;
    private Bitmap scratchBitmap;
    private Canvas surfaceCanvas;
    private Path touchPath = new Path();
    private Paint strokePaint;
    private ArrayList triggers = new ArrayList();
    /**
     * True until the first frame drawn while or after pressing; resume sets it back.
     */
    private boolean showingSource = true;
    private Expression weightExpression;

    public ScratchWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        load(element, root);
        strokeWidth = scale(baseStrokeWidth);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // clearMode is created in load, which runs earlier in the constructor. This makes the
        // stroke erase pixels instead of painting them.
        strokePaint.setXfermode(clearMode);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(strokeWidth);
        mTouchable = true;
        bitmapSource = ImageLoader.create(root, element.getAttribute("srcType"), 0);
    }

    /**
     * Does nothing unless a press is active, so Cancel triggers fire at most once per press.
     */
    private void cancelPress() {
        if (this.mTouchable && this.mPressed) {
            this.mPressed = false;
            dispatchTouchAction(TouchEvents.TouchAction.Cancel);
            onPressCancel();
        }
    }

    /**
     * Fires every trigger whose action type matches, in list order, and skips the rest.
     */
    private void dispatchTouchAction(TouchEvents.TouchAction action) {
        Iterator iterator = this.triggers.iterator();
        while (iterator.hasNext()) {
            CommandTrigger trigger = (CommandTrigger) iterator.next();
            if (trigger.getActionType() == action) {
                trigger.fire();
            }
        }
    }

    /**
     * getElementsByTagName returns Trigger elements at any depth. Each element node becomes one
     * CommandTrigger, so nested triggers are collected as well. A null element skips all loading.
     */
    private void load(Element element, EngineWidgetRoot root) {
        if (element != null) {
            this.weightExpression = Expression.build(element.getAttribute("weight"), root);
            this.fillColorSource = ColorSpec.parse(element);
            this.fillColor = this.fillColorSource.getColor(this.mRoot.getVariables());
            this.clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            NodeList triggerNodes = element.getElementsByTagName("Trigger");
            if (triggerNodes != null) {
                int index = 0;
                int size = triggerNodes.getLength();
                while (index < size) {
                    if (triggerNodes.item(index).getNodeType() == 1) {
                        Element triggerElement = (Element) triggerNodes.item(index);
                        if (triggerElement.getNodeName().equals("Trigger")) {
                            this.triggers.add(CommandTrigger.fromElement(triggerElement, root));
                        }
                    }
                    index++;
                }
            }
        }
    }

    @Override
    public void doRender(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float x = getLeft(getX(), w);
        float y = getTop(getY(), h);
        // Before the first press, the cover is repainted each frame, so a changed source shows at
        // once. If a source is set but not yet loaded, the surface is left as it is. Once pressed,
        // the whole current touchPath is stroked every frame. The path resets only on the next
        // DOWN, so pixels cleared earlier stay cleared.
        if (this.showingSource && !this.mPressed) {
            Bitmap bitmap = this.sourceBitmap;
            if (bitmap != null) {
                this.surfaceCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
            } else if (TextUtils.isEmpty(this.mAni.getSrc())) {
                this.surfaceCanvas.drawBitmap(this.fillBitmap, 0.0F, 0.0F, null);
            }
        } else {
            this.showingSource = false;
            this.strokePaint.setStrokeWidth(this.strokeWidth);
            this.surfaceCanvas.drawPath(this.touchPath, this.strokePaint);
        }
        // Density 0 draws the surface unscaled, as ImageWidget draws its bitmaps.
        int density = canvas.getDensity();
        canvas.setDensity(0);
        canvas.drawBitmap(this.scratchBitmap, x, y, null);
        canvas.setDensity(density);
    }

    /**
     * Fills one int per pixel. For example, 200 by 100 gives 20,000 ARGB values, which become an
     * ARGB_8888 bitmap.
     */
    public Bitmap createFilledBitmap(int color, int width, int height) {
        int[] pixels = new int[width * height];
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = color;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Recycles the surface and drops its canvas. After this, doRender, pause and resume have
     * nothing to draw on until init runs again.
     */
    @Override
    public void end() {
        super.end();
        this.scratchBitmap.recycle();
        this.scratchBitmap = null;
        this.surfaceCanvas = null;
        Iterator iterator = this.triggers.iterator();
        while (iterator.hasNext()) {
            CommandTrigger trigger = (CommandTrigger) iterator.next();
            trigger.activate();
        }
    }

    public void onPressCancel() {
    }

    /**
     * Converts screen coordinates to widget-local ones by subtracting the parent and own
     * positions. For example, touchX=150 with parent x=100 and widget x=20 gives 30. Resetting the
     * path does not restore pixels already erased.
     */
    public void beginStroke(float touchX, float touchY) {
        this.touchPath.reset();
        Path path = this.touchPath;
        float x = touchX - this.mParent.getX();
        path.moveTo(x - getX(), touchY - this.mParent.getY() - getY());
    }

    public void extendStroke(float touchX, float touchY) {
        this.touchPath.lineTo(touchX - this.mParent.getX() - getX(), touchY - this.mParent.getY() - getY());
    }

    @Override
    public void init() {
        super.init();
        float width = getWidth();
        if (width < 0.0F) {
            width = scale(EngineUtils.getNumberValue("screen_width", this.mRoot.getVariables()));
        }
        float height = getHeight();
        if (height < 0.0F) {
            height = scale(EngineUtils.getNumberValue("screen_height", this.mRoot.getVariables()));
        }
        if (this.bitmapSource != null) {
            this.bitmapSource.setPath(this.mAni.getSrc());
        }
        this.sourceBitmap = this.bitmapSource.getBitmap();
        this.scratchBitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
        this.scratchBitmap.setDensity(this.mRoot.getTargetDensity());
        this.surfaceCanvas = new Canvas(this.scratchBitmap);
        this.fillBitmap = createFilledBitmap(this.fillColor, (int) Math.ceil(width), (int) Math.ceil(height));
        // Same density as the surface, so the fill covers all of it.
        this.fillBitmap.setDensity(this.mRoot.getTargetDensity());
        // Paints the first cover, preferring the loaded source and using the fill only when no
        // source path is set.
        Bitmap bitmap = this.sourceBitmap;
        if (bitmap != null) {
            this.surfaceCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
        } else if (TextUtils.isEmpty(this.mAni.getSrc())) {
            this.surfaceCanvas.drawBitmap(this.fillBitmap, 0.0F, 0.0F, null);
        }
        Iterator iterator = this.triggers.iterator();
        while (iterator.hasNext()) {
            CommandTrigger trigger = (CommandTrigger) iterator.next();
            trigger.startAll();
        }
    }

    public void onPressUp() {
    }

    public boolean isTouchInside(float x, float y) {
        return isPointInside(x, y, true);
    }

    /**
     * With toObjectSpace, the parent's offsets are subtracted first. The box test is inclusive:
     * left=20 and width=100 accept x from 20 to 120.
     */
    public boolean isPointInside(float x, float y, boolean toObjectSpace) {
        if (toObjectSpace) {
            float parentX = 0.0F;
            WidgetGroup widgetGroup = this.mParent;
            if (widgetGroup != null) {
                parentX = widgetGroup.getParentLeft();
            }
            float parentY = 0.0F;
            WidgetGroup parentGroup = this.mParent;
            if (parentGroup != null) {
                parentY = parentGroup.getParentTop();
            }
            x -= parentX;
            y -= parentY;
        }
        float left = getLeft();
        float top = getTop();
        return x >= left && x <= left + getWidth() && y >= top && y <= top + getHeight();
    }

    /**
     * Returns true for every event while visible and touchable, so events are consumed even when a
     * DOWN lands outside. A DOWN outside starts no press, and the MOVE and UP events that follow
     * are ignored. An UP inside fires Up, and an UP outside fires Cancel.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        if (!isVisible() || !this.mTouchable) {
            return false;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        int actionMask = event.getActionMasked();
        if (actionMask != MotionEvent.ACTION_DOWN) {
            if (actionMask != MotionEvent.ACTION_UP) {
                if (actionMask != MotionEvent.ACTION_MOVE) {
                    if (actionMask == MotionEvent.ACTION_CANCEL) {
                        cancelPress();
                    }
                } else if (this.mPressed) {
                    dispatchTouchAction(TouchEvents.TouchAction.Move);
                    extendStroke(eventX, eventY);
                }
            } else if (this.mPressed) {
                this.mPressed = false;
                if (isTouchInside(eventX, eventY)) {
                    dispatchTouchAction(TouchEvents.TouchAction.Up);
                    onPressUp();
                } else {
                    dispatchTouchAction(TouchEvents.TouchAction.Cancel);
                    onPressCancel();
                }
            }
        } else if (isTouchInside(eventX, eventY)) {
            this.mPressed = true;
            dispatchTouchAction(TouchEvents.TouchAction.Down);
            beginStroke(eventX, eventY);
        }
        return true;
    }

    @Override
    protected void onVisibilityChange(boolean visible) {
        super.onVisibilityChange(visible);
        if (visible) {
            if (this.bitmapSource != null) {
                this.bitmapSource.setPath(this.mAni.getSrc());
            }
            this.sourceBitmap = this.bitmapSource.getBitmap();
        }
    }

    /**
     * Covers all erased areas with the fill and drops any active press. showingSource is left
     * unchanged here; resume resets it.
     */
    @Override
    public void pause() {
        super.pause();
        this.surfaceCanvas.drawBitmap(this.fillBitmap, 0.0F, 0.0F, null);
        Iterator iterator = this.triggers.iterator();
        while (iterator.hasNext()) {
            CommandTrigger trigger = (CommandTrigger) iterator.next();
            trigger.detachAll();
        }
        this.mPressed = false;
    }

    @Override
    public void reset(long revision) {
        super.reset(revision);
        this.mPressed = false;
    }

    @Override
    public void resume() {
        super.resume();
        this.showingSource = true;
        this.surfaceCanvas.drawBitmap(this.fillBitmap, 0.0F, 0.0F, null);
        Iterator iterator = this.triggers.iterator();
        while (iterator.hasNext()) {
            CommandTrigger trigger = (CommandTrigger) iterator.next();
            trigger.attachAll();
        }
    }

    @Override
    public void tick(long interval) {
        super.tick(interval);
        if (isVisible()) {
            if (this.bitmapSource != null) {
                this.bitmapSource.setPath(this.mAni.getSrc());
            }
            this.sourceBitmap = this.bitmapSource.getBitmap();
            if (this.weightExpression != null) {
                this.strokeWidth = scale(this.weightExpression.evaluate(this.mRoot.getVariables()));
            }
            int color = this.fillColorSource.getColor(this.mRoot.getVariables());
            if (color != this.fillColor && this.fillBitmap != null) {
                this.fillBitmap = createFilledBitmap(color, this.fillBitmap.getWidth(), this.fillBitmap.getHeight());
                this.fillBitmap.setDensity(this.mRoot.getTargetDensity());
            }
            this.fillColor = color;
        }
    }

}
