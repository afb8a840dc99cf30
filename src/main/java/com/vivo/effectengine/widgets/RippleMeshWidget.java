/*
 * Renders an image that, when touched inside its area, swirls into the touch point through a
 * bitmap mesh and then fires commands. A touch down pauses the widget's animation (or its linked
 * parent's) and lays an evenly spaced vertex grid over the image. It converts each vertex to a
 * radius and angle around the touch point and posts the first frame to a main-looper handler. Each
 * frame shrinks every radius, advances every angle and reposts itself until the grid's first and
 * last vertices are both within 30 of the center; then the triggers covering that point fire. An
 * accepted touch up, pause or resume clears running, so rendering returns to the plain bitmap.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.image.ImageWidget;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import util.EffectEngineLog;
import widget.command.CommandTrigger;

public class RippleMeshWidget extends ImageWidget {

    private float[] radii;
    private float[] angles;
    private float maxRadius;
    private Expression meshXExpr;
    private Expression meshYExpr;
    private Expression speedDistanceExpr;
    private Expression speedAngleExpr;
    private Expression delayExpr;
    private float distanceSpeed;
    private float angularSpeed;
    private float maxDuration;
    private int framerate;
    private int meshColumns;
    private int meshRows;
    private float[] meshVerts;
    private float[] originalMesh;
    public volatile boolean running = false;
    private boolean touched = false;
    private float touchX;
    private float touchY;
    /**
     * Raw map from each trigger's hit rectangle to its CommandTrigger; RectF compares by value, so
     * two triggers with the same rectangle keep only the later one.
     */
    private final HashMap triggers = new HashMap();
    /**
     * Messages 1, 2 and 3 rebuild the mesh, end the swirl and resume animation, and advance one
     * frame. Any exception is logged and swallowed, so a frame that throws posts no follow-up and
     * the swirl stops there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        initMesh();
                        break;
                    case 2:
                        stopParentAnimation();
                        break;
                    case 3:
                        stepFrame(msg);
                        break;
                }
            } catch (Throwable e) {
                EffectEngineLog
                        .logErrorWithThrowable("RotateView", "handleMessage", e);
            }
        }
    };

    public RippleMeshWidget(Element e, EngineWidgetRoot root) throws WidgetException {
        super(e, root);
        // The value is used both as the counter step in msg.arg1 and as the delay in milliseconds
        // between frames; a nonpositive value falls back to 30.
        framerate = (int) getFramerate();
        if (framerate <= 0) {
            framerate = 30;
        }
        init2(e);
    }

    private Rect bounds;

    private void parseTriggers(Element e) {
        // getElementsByTagName returns every descendant named Trigger, not only direct children.
        NodeList nodes = e.getElementsByTagName("Trigger");
        if (nodes != null) {
            final int N = nodes.getLength();
            for (int i = 0; i < N; i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element child = (Element) nodes.item(i);
                    if (child.getNodeName().equals("Trigger")) {
                        Expression x = Expression.build(child.getAttribute("x"), mRoot);
                        Expression y = Expression.build(child.getAttribute("y"), mRoot);
                        Expression w = Expression.build(child.getAttribute("width"), mRoot);
                        Expression h = Expression.build(child.getAttribute("height"), mRoot);
                        // Rectangles are evaluated once at parse time and span (x, y) to (x +
                        // width, y + height); for example, x 10 and width 50 cover 10 to 60
                        // horizontally.
                        RectF area = new RectF((float) evaluate(x), (float) evaluate(y),
                                (float) (evaluate(x) + evaluate(w)), (float) (evaluate(y) + evaluate(h)));
                        triggers.put(area, CommandTrigger
                                .fromElement(child, mRoot));
                    }
                }
            }
        }
    }

    private void stopAnimation() {
        this.running = false;
        // Clears every pending message, including any queued frame or resume.
        handler.removeCallbacksAndMessages(null);
    }

    private void updateParams() {
        // Parameters are re-read each time the mesh is built: 2 to 200 cells per side, speeds of 1
        // to 100 used as percentages, and a ramp time of 0 to 30000.
        meshColumns = (int) clampExpression(this.meshXExpr, 2, 200);
        meshRows = (int) clampExpression(this.meshYExpr, 2, 200);
        distanceSpeed = clampExpression(this.speedDistanceExpr, 1, 100);
        angularSpeed = clampExpression(this.speedAngleExpr, 1, 100);
        maxDuration = clampExpression(this.delayExpr, 0, 30*1000);
    }

    private void stopParentAnimation() {
        // Resumes the same animation that startAnimation paused, which is the parent's when
        // linked.
        this.running = false;
        ((mParent == null || !mAni.isLinkedToParent()) ? mAni : mParent.mAni).resumeAnimation();
    }

    private void scheduleFrame() {
        // Drops any pending frame and posts an immediate one whose arg1, the elapsed counter
        // stepFrame ramps on, starts at framerate.
        handler.removeMessages(3);
        android.os.Message msg = android.os.Message.obtain();
        msg.arg1 = framerate;
        msg.what = 3;
        handler.sendMessage(msg);
    }
    private void stepFrame(android.os.Message msg) {
        int arg1 = msg.arg1;
        float westage = 1f;
        // westage ramps linearly to 1 over maxDuration: with framerate 30 and maxDuration 300, the
        // first frame uses 0.1 and the tenth frame onward uses 1. A maxDuration of 0 gives 1 at
        // once, so nothing is divided by zero.
        if (arg1 < maxDuration) {
            westage = arg1 / maxDuration;
        }
        float x = this.touchX;
        float y = this.touchY;
        int i = 0;
        for (int row = 0; row <= meshRows; row++) {
            for (int col = 0; col <= meshColumns; col++) {
                // Each radius shrinks by westage times distanceSpeed percent; radius 200 with
                // westage 0.5 and speed 10 becomes 190. The 0.01 floor keeps the divisor below
                // positive.
                radii[i] -= westage * radii[i] * distanceSpeed / 100;
                if (radii[i] <= 0) {
                    radii[i] = 0.01f;
                }
                // The angular step grows as the radius shrinks, so inner vertices spin faster;
                // maxRadius scales the step to the image size.
                angles[i] += maxRadius * westage * angularSpeed / (radii[i] * 100);
                // Vertices are placed around the current touch point, which ACTION_MOVE keeps
                // updating; y is subtracted because initPolar measured dy upward.
                meshVerts[i * 2] = (float) (x + radii[i] * Math.cos(angles[i]));
                meshVerts[i * 2 + 1] = (float) (y - radii[i] * Math.sin(angles[i]));
                i++;
            }
        }
        // Indices 0 and last are the top-left and bottom-right grid corners; once both are within
        // 30 of the center, no further frame is posted and the triggers are dispatched.
        if (radii[0] < 30 && radii[radii.length - 1] < 30) {
            this.mRoot.requestRender();
            dispatchTriggers();
        } else if (running) {
            this.mRoot.requestRender();
            handler.removeMessages(msg.what);
            android.os.Message msg2 = android.os.Message.obtain();
            msg2.arg1 = arg1 + framerate;
            msg2.what = 3;
            handler.sendMessageDelayed(msg2, framerate);
        }
    }

    private void initPolar() {
        int i = 0;
        for (int row = 0; row <= meshRows; row++) {
            for (int col = 0; col <= meshColumns; col++) {
                float dx;
                float dy;
                if (mParent != null) {
                    // Vertex positions are made absolute by adding the widget's position (and the
                    // parent's, if any); dy is flipped so up is positive.
                    dx = originalMesh[i * 2] + getX() - touchX + mParent.getX();
                    dy = touchY - originalMesh[i * 2 + 1] - getY() - mParent.getY();
                } else {
                    dx = originalMesh[i * 2] + getX() - touchX;
                    dy = touchY - originalMesh[i * 2 + 1] - getY();
                }
                radii[i] = (float) Math.sqrt(dx * dx + dy * dy);
                // asin only yields -π/2 to π/2, so vertices left of the center are mirrored to π
                // minus the angle. For example, dx -3 and dy 4 give radius 5 and angle π -
                // asin(0.8) ≈ 2.21, whose cosine of -0.6 puts the vertex back at x - 3.
                angles[i] = (float) Math.asin((double) dy / radii[i]);
                if (dx < 0) {
                    angles[i] = (float) Math.PI - angles[i];
                }
                i++;
            }
        }
    }

    private void startAnimation() {
        ((mParent == null || !mAni.isLinkedToParent()) ? mAni : mParent.mAni).pauseAnimation();
        // initMesh must run first, because it allocates radii and angles and fills originalMesh,
        // which initPolar reads.
        initMesh();
        initPolar();
        scheduleFrame();
        this.running = true;
    }

    private void dispatchTriggers() {
        // Fires every trigger whose rectangle contains the final touch point; if none does, the
        // root's unlocked(0) is called instead.
        boolean noTrigger = true;
        Iterator iterator = triggers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();
            RectF key = (RectF) pairs.getKey();
            if (key.contains(touchX, touchY)) {
                CommandTrigger val =
                        (CommandTrigger) pairs.getValue();
                val.fire();
                noTrigger = false;
            }
        }

        if (noTrigger) {
            this.mRoot.unlocked(0);
        }
    }

    private void parseExpressions(Element e) {
        meshXExpr = Expression.build(e.getAttribute("meshx"), mRoot);
        meshYExpr = Expression.build(e.getAttribute("meshy"), mRoot);
        speedDistanceExpr = Expression.build(e.getAttribute("speedOfDistance"), mRoot);
        speedAngleExpr = Expression.build(e.getAttribute("speedOfAngel"), mRoot);
        delayExpr = Expression.build(e.getAttribute("delayTime"), mRoot);
    }

    private float clampExpression(Expression paramExpression, float low, float high) {
        // The evaluated value is clamped to [low, high]; for example, a meshx of 500 becomes 200.
        float p = (float) evaluate(paramExpression);
        if (p > high) {
            return high;
        }
        if (p < low) {
            return low;
        }
        return p;
    }

    private void initMesh() {
        updateParams();
        // The grid has (columns+1)×(rows+1) vertices over the widget's width and height in local
        // coordinates, with two floats per vertex; 2×2 cells give 9 vertices and 18 floats.
        // originalMesh keeps the starting grid while meshVerts is animated.
        this.meshVerts = new float[(meshColumns + 1) * (meshRows + 1) * 2];
        this.originalMesh = new float[(meshColumns + 1) * (meshRows + 1) * 2];
        this.radii = new float[(meshColumns + 1) * (meshRows + 1)];
        this.angles = new float[(meshColumns + 1) * (meshRows + 1)];
        int i = 0;
        float w = this.getWidth();
        float h = this.getHeight();
        // maxRadius is the image diagonal.
        this.maxRadius = (float) Math.sqrt(w * w + h * h);
        float dx = w / (float) meshColumns;
        float dy = h / (float) meshRows;
        for (int row = 0; row <= meshRows; row++) {
            float y = row * dy;
            for (int col = 0; col <= meshColumns; col++) {
                float x = col * dx;
                meshVerts[i] = x;
                originalMesh[i] = meshVerts[i];
                meshVerts[i + 1] = y;
                originalMesh[i + 1] = meshVerts[i + 1];
                i += 2;
            }
        }
    }

    private void setTouchPoint(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    private void handleTouchUp(float x, float y) {
        // Acts only after a touch down landed inside the widget; it cancels any pending frame,
        // then posts the resume rather than running it directly.
        if (this.touched) {
            handler.removeMessages(3);
            handler.sendEmptyMessage(2);
        }
    }

    private void init2(Element e) {
        parseExpressions(e);
        parseTriggers(e);
        bounds = new Rect((int) getX(), (int) getY(), (int) (getX() + getWidth()), (int) (getY() + getHeight()));
        // Message 1 builds an initial mesh on the main looper rather than inside the constructor.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void doRender(Canvas canvas) {
        if (mCurrentBitmap == null || mCurrentBitmap.isRecycled()) {
            return;
        }
        // The mesh is drawn only while running; otherwise the whole bitmap is stretched into the
        // widget's rectangle.
        if (this.running) {
            canvas.drawBitmapMesh(mCurrentBitmap, meshColumns, meshRows, meshVerts, 0, null, 0, mPaint);
        } else {
            canvas.drawBitmap(mCurrentBitmap, null,
                    new RectF(getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight()), mPaint);
        }
    }

    /**
     * Triggers start here, so commands that need their start (ring mode, binder, wifi/data) work
     * when fired.
     */
    @Override
    public void init() {
        super.init();
        for (Object trigger : triggers.values()) {
            ((CommandTrigger) trigger).startAll();
        }
    }

    @Override
    public void onRenderThreadStoped() {
        stopAnimation();
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // Move events only update the swirl center and the trigger hit point; every event is still
        // passed to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setTouchPoint(event.getX(), event.getY());
                break;
        }
        return super.onTouch(event);
    }

    @Override
    public void pause() {
        stopAnimation();
    }

    @Override
    public void resume() {
        stopParentAnimation();
    }

    public void handleTouchDown(float x, float y) {
        float left = getLeft();
        float top = getTop();
        float right = left + getWidth();
        float bottom = top + getHeight();
        // Edges are inclusive, and a touch inside restarts the swirl even if one is running; a
        // touch outside clears touched, so the matching touch up does nothing.
        if (x >= left && x <= right && y >= top && y <= bottom) {
            this.touched = true;
            this.touchX = x;
            this.touchY = y;
            startAnimation();
        } else {
            this.touched = false;
        }
    }
}
