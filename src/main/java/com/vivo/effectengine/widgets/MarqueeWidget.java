/*
 * Strokes a shape taken from a shared PathUtil, chosen by the "pathname" attribute, with a
 * three-stop SweepGradient whose highlight can spin around the shape's center. load calls
 * loadPathParams, which builds the transform expressions and runs updatePath; updatePath asks
 * PathUtil.getPath for a transformed copy. load then registers this widget in that PathUtil under
 * mName, so later getPath calls with that name call back onBoundsChanged. doRender rotates the
 * gradient matrix each frame. On a widget root, this happens only for 3 seconds after a tap:
 * onTouch acquires the root's "Marquee" run state, and doRender releases it once the time has
 * passed.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import util.EffectEngineLog;
import timing.TimeChecker;

import org.w3c.dom.Element;

public class MarqueeWidget extends AnimatedWidget implements PathUtil.BoundsListener {

    protected String color;
    private String marqueeColor;
    protected Paint paint;
    protected Path path;
    protected String pathName;
    private RectF bounds = new RectF();
    private SweepGradient gradient;
    private Matrix matrix;
    private float centerX;
    private float centerY;
    /**
     * Wall-clock time of the last accepted tap; 0 means no tap yet.
     */
    private long lastTouchTime = 0;

    /**
     * True while no "Marquee" run state is held. onTouch clears it when it acquires, and doRender
     * sets it when it releases, so each acquire is paired with one release.
     */
    boolean released = true;

    /**
     * Used as the middle stop of the three-stop gradient built in initGradient.
     */
    private Expression marqueePosition; // 高亮色在扫描渐变中的位置，取值范围 0.0f ~ 1.0f
    private Expression deltaAngle; // 每帧渐变旋转的角度
    private Expression showTime;
    private Expression weight; // 描边宽度

    protected Expression translateX;

    protected Expression translateY;

    protected Expression scaleX;

    protected Expression scaleY;

    protected Expression rotate;

    public MarqueeWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root);
        paint = new Paint();
        paint.setAntiAlias(true);
        load(element);
    }

    /**
     * Everything after loadPathParams runs only when pathName names a registered PathUtil.
     * Otherwise gradient and matrix stay null and doRender never rotates. Errors such as an
     * unparseable color are logged, and fields set before the failure are kept.
     */
    private void load(Element element) {
        try {
            loadPathParams(element);
            if (pathName != null && this.mRoot.getPathUtilManager().pathUtils.containsKey(pathName)) {
                if (mName != null) {
                    ((PathUtil)this.mRoot.getPathUtilManager().pathUtils.get(pathName)).widgetsByName.put(mName, this);
                }
                EffectEngineLog.logDebug("Marquee", "Pathname:" + pathName);
                showTime = Expression.build(element.getAttribute("showTime"), this.mRoot);
                deltaAngle = Expression.build(element.getAttribute("deltaAngle"), this.mRoot);
                color = element.getAttribute("color");
                marqueeColor = element.getAttribute("marqueeColor");
                marqueePosition = Expression.build(element.getAttribute("marqueePos"), this.mRoot);
                // The first updatePath, run inside loadPathParams, happens before this widget is
                // registered, so the starting center comes from here. For example, bounds 10..110
                // by 20..60 give a center of (60, 40).
                path.computeBounds(bounds, true);
                centerX =  (bounds.left + bounds.right) / 2.0f;
                centerY = (bounds.top + bounds.bottom) / 2.0f;
                weight = Expression.build(element.getAttribute("weight"), this.mRoot);
                initGradient();
            }
        } catch (Exception e) {
            EffectEngineLog.logWarning("Marquee", "load error : " + e);
        }
    }

    /**
     * Moves the gradient matrix by the change in center, so the sweep pivot follows the path. For
     * example, a center moving from (60,40) to (70,40) gives postTranslate(10, 0). Before
     * initGradient has run, only the bounds are stored and the center stays put.
     */
    @Override
    public void onBoundsChanged(RectF bounds) {
        this.bounds = bounds;
        float centerXTmp = (bounds.left + bounds.right) / 2.0f;
        float centerYTmp = (bounds.top + bounds.bottom) / 2.0f;
        if (matrix != null && gradient != null) {
            matrix.postTranslate(centerXTmp - centerX, centerYTmp - centerY);
            centerX = centerXTmp;
            centerY = centerYTmp;
        }
        this.mRoot.requestRender();
    }

    @Override
    public void doRender(Canvas canvas) {
        try {
            // Shifts the canvas so that the path's top-left corner, less half the stroke width,
            // lands at the origin. For example, left=10 and weight=4 translate x by -8, so the
            // outer edge of the stroke at x=8 draws at 0. The second translate undoes the shift.
            canvas.translate(-(float) (bounds.left - evaluate(weight) / 2.0), -(float) (bounds.top - evaluate(weight) / 2.0));
            canvas.drawPath(path, paint);
            canvas.translate(bounds.left - (float) (evaluate(weight) / 2.0), bounds.top - (float) (evaluate(weight) / 2.0));
            // The matrix is updated after drawPath, so each rotation shows on the next frame. On a
            // non-widget root, the else branch rotates on every frame with no 3-second limit.
            if (matrix != null && gradient != null) {
                // 触摸后 3 秒内持续旋转渐变，超时后释放运行状态
                if (this.mRoot.isWidget() && System.currentTimeMillis() - lastTouchTime > 3 * 1000) {
                    if (this.mRoot.isWidget() && !released) {
                        this.mRoot.releaseRunState("Marquee");
                        released = true;
                    }
                } else {
                    matrix.preRotate((float) evaluate(deltaAngle), centerX, centerY);
                }
                gradient.setLocalMatrix(matrix);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Creates path and the transform expressions only for a registered pathName. With an unknown
     * name, path stays null.
     */
    public void loadPathParams(Element element) {
        this.pathName = element.getAttribute("pathname");
        if (pathName != null && this.mRoot.getPathUtilManager().pathUtils.containsKey(pathName)) {
            path = new Path();
            translateX = Expression.build(element.getAttribute("translateX"), this.mRoot);
            translateY = Expression.build(element.getAttribute("translateY"), this.mRoot);
            scaleX = Expression.build(element.getAttribute("scaleX"), this.mRoot);
            scaleY = Expression.build(element.getAttribute("scaleY"), this.mRoot);
            rotate = Expression.build(element.getAttribute("rotate"), this.mRoot);
            updatePath();
        }
    }

    /**
     * Uses the stops color at 0, marqueeColor at marqueePos and color again at 1. For example,
     * marqueePos=0.5 puts the highlight halfway around the sweep, fading toward both ends.
     * getLocalMatrix copies the shader's starting matrix into matrix, which doRender then rotates.
     */
    public void initGradient() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth((float) evaluate(weight));
        gradient = new SweepGradient(centerX, centerY, new int[]{ Color.parseColor(color), Color.parseColor(marqueeColor), Color.parseColor(color)}, new float[]{0.f, (float) evaluate(marqueePosition), 1.0f});
        paint.setShader(gradient);
        matrix = new Matrix();
        gradient.getLocalMatrix(matrix);
    }

    /**
     * Scale and translation are multiplied by the root scale, but rotation is passed unscaled, in
     * degrees. Passing mName lets PathUtil notify this widget with the new bounds during the call.
     */
    public void updatePath() {
        try {
            path.set(((PathUtil)this.mRoot.getPathUtilManager().pathUtils.get(pathName)).getPath((float) evaluate(scaleX) * this.mRoot.getScale(), (float) evaluate(scaleY) * this.mRoot.getScale(), (float) evaluate(translateX) * this.mRoot.getScale(),
                (float) evaluate(translateY) * this.mRoot.getScale(), (float) evaluate(rotate), this.mName));
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable("Marquee", "setPath", e);
        }
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        if (this.mRoot.isWidget() && event.getAction() == MotionEvent.ACTION_UP) {
            if (!TimeChecker.INSTANCE.isWithinThreeSeconds(clickTime)) {
                clickTime = System.currentTimeMillis();
                EffectEngineLog.logInfo("Marquee","widget ACTION_UP");
                lastTouchTime = System.currentTimeMillis();
                if (matrix != null && gradient != null) {
                    released = false;
                    this.mRoot.acquireRunState("Marquee");
                }
            } else {
                EffectEngineLog.logWarning("Marquee", "fast click!");
            }
        }
        return false;
    }

}
