/*
 * Draws an image widget as a bitmap warped through a grid of vertices with Canvas.drawBitmapMesh,
 * and moves those vertices with animators, a per-frame sine wave, touch drags and accelerometer
 * shakes. The constructor creates the paint and touch listener, maps child tag names to parse
 * methods, reads the mesh size and centre vertex, builds the rest grid in initMesh and then parses
 * the motion children. Each Translation, Scale, Rotate or Alpha child creates one ValueAnimator
 * into animators. Update callbacks, the touch listener and the sensor callback rewrite
 * meshVertices from originalVertices and ask the root to render, and doRender draws the current
 * vertices. Widget mode (mRoot.isWidget) caps durations, forbids repeats, ignores pause and stops
 * the sine wave after three seconds.
 */
package com.vivo.effectengine.widgets.image;

import util.EffectEngineLog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.WidgetException;

import handler.ElementHandler;
import interpolator.CustomInterpolator;
import interpolator.FactorInterpolator;
import timing.TimeChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Both vertex arrays hold interleaved x,y pairs in row-major order, measured from the widget's
 * top-left corner. originalVertices is the rest grid and meshVertices is what gets drawn. Each
 * motion computes meshVertices from originalVertices relative to the vertex at centerIndex.
 */
public class MeshImage extends ImageWidget implements SensorEventListener {

    /**
     * Phase in radians of the sine wave, advanced by sinFactor after each sinMotion call.
     */
    private float sinPhase;

    /**
     * Set only by a SinMotion child; doRender then runs sinMotion on every frame.
     */
    private boolean sinEnabled = false;

    private Expression meshColumns;
    private Expression meshRows;
    private Expression centerPoint;
    /**
     * Vertices actually drawn; length is 2 * vertexCount, same layout as originalVertices.
     */
    private float[] meshVertices;
    private float[] originalVertices;
    /**
     * Scratch buffer for scaleMotion holding each vertex's shift toward the centre.
     */
    private float[] scaledOffsets;
    private int vertexCount;
    /**
     * One-based vertex number of the centre: its x sits at centerIndex*2-2 and its y at
     * centerIndex*2-1, e.g. 13 reads indices 24 and 25.
     */
    private int centerIndex;
    private boolean sensorEnabled;

    private SensorManager sensorManager;

    /**
     * Translate amplitude in pixels. The translate animator multiplies its animated value by
     * these, and they are set from the accelerometer, to a fixed 100 in widget mode, or to the
     * centre vertex's drag displacement on release.
     */
    private float motionX;
    private float motionY;

    private float touchStartX;
    private float touchStartY;
    /**
     * Current translation applied by translateMotion; touch drags add to it and the translate
     * animator overwrites it.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    private boolean translateEnabled = false;

    // animators
    public List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
    /**
     * Approximate elapsed milliseconds, counted as 50 per doRender call rather than measured.
     */
    protected int elapsedTime = 0;

    // alpha
    private Expression alphaDuration;
    private Expression alphaRepeat;
    private float[] alphaValues;

    /**
     * Shared by the Translation, Scale and Rotate children: each parse overwrites them, but each
     * animator copies duration, repeat, delay and values when it is created.
     */
    private Expression motionDuration;
    private Expression motionDelay;
    private Expression motionRepeat;
    private float[] motionValues;

    private Expression factorExpr;
    private Expression sinAmplitude;
    private Expression sinFactor;
    /**
     * Largest translation per axis that translateMotion will apply; 0 means unlimited.
     */
    private Expression maxMoveX;
    private Expression maxMoveY;
    /**
     * Read on every rotate or translate update, so the last Translation or Rotate child to set
     * them applies to both motions.
     */
    private Expression noMoveX;
    private Expression noMoveY;
    private Expression alphaDelay;
    private float originX;
    private float originY;

    /**
     * Maps a child element's tag name to the ElementHandler that parses it; parseMotions ignores
     * tags that are not in the map.
     */
    private HashMap elementHandlers;

    /**
     * Order matters: initPaint creates mPaint before any alpha animator can use it, and
     * initHandlers fills the map that parseMotions looks up.
     */
    public MeshImage(Element xmlElement, EngineWidgetRoot root) throws WidgetException {
        super(xmlElement, root);
        initPaint();
        initHandlers();
        parserElement(xmlElement);
    }

    /**
     * Builds an animator over 2 to 5 alpha keyframes in 0..1 and returns null for any other count;
     * parseAlpha adds the result to animators either way.
     */
    private ValueAnimator createAlphaAnimator() {
        ValueAnimator valueAnimator;
        if (alphaValues.length == 2) {
            valueAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1]);
        } else if (alphaValues.length == 3) {
            valueAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1], alphaValues[2]);
        } else if (alphaValues.length == 4) {
            valueAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1], alphaValues[2], alphaValues[3]);
        } else if (alphaValues.length == 5) {
            valueAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1], alphaValues[2], alphaValues[3], alphaValues[4]);
        } else {
            return null;
        }
        // In widget mode the duration is capped and the repeat count forced to 0; the delay is
        // used as evaluated.
        valueAnimator.setDuration(getDuration(alphaDuration));
        valueAnimator.setRepeatCount(getRepeatCount(alphaRepeat));
        valueAnimator.setStartDelay((long) evaluate(alphaDelay));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offsetY = Float.parseFloat(valueAnimator.getAnimatedValue().toString());
                // Scales the 0..1 value to the paint's 0..255 alpha, e.g. 0.5 becomes 127.
                mPaint.setAlpha((int) (offsetY * 255));
                mRoot.requestRender();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Pins the paint to the last keyframe when the animator ends, including when
                // stopAnimators ends it early.
                mPaint.setAlpha((int) (alphaValues[alphaValues.length - 1] * 255));
                mRoot.requestRender();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
        return valueAnimator;
    }

    /**
     * Animated values are angles in degrees; each update rotates the rest grid about the centre
     * vertex through rotateMotion.
     */
    private ValueAnimator createRotateAnimator() {
        ValueAnimator valueAnimator;
        if (motionValues.length == 2) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1]);
        } else if (motionValues.length == 3) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2]);
        } else if (motionValues.length == 4) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3]);
        } else if (motionValues.length == 5) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3], motionValues[4]);
        } else {
            return null;
        }
        valueAnimator.setDuration(getDuration(motionDuration));
        valueAnimator.setRepeatCount(getRepeatCount(motionRepeat));
        valueAnimator.setStartDelay((long) evaluate(motionDelay));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offsetY = Float.parseFloat(valueAnimator.getAnimatedValue().toString());
                rotateMotion(offsetY);
            }
        });
        return valueAnimator;
    }

    /**
     * Animated values are scale factors applied about the centre vertex through scaleMotion, eased
     * by CustomInterpolator.
     */
    private ValueAnimator createScaleAnimator() {
        ValueAnimator valueAnimator;
        if (motionValues.length == 2) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1]);
        } else if (motionValues.length == 3) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2]);
        } else if (motionValues.length == 4) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3]);
        } else if (motionValues.length == 5) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3], motionValues[4]);
        } else {
            return null;
        }
        valueAnimator.setDuration(getDuration(motionDuration));
        valueAnimator.setRepeatCount(getRepeatCount(motionRepeat));
        valueAnimator.setStartDelay((long) evaluate(motionDelay));
        valueAnimator.setInterpolator(new CustomInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float offsetY = Float.parseFloat(valueAnimator.getAnimatedValue().toString());
                scaleMotion(offsetY);
            }
        });
        return valueAnimator;
    }

    /**
     * Animated values are multipliers: each update sets offsetX and offsetY to motionX and motionY
     * times the value, then translateMotion shifts the grid. Values 1,0 with motionX 30 start the
     * grid 30 px right and bring it back to rest.
     */
    private ValueAnimator createTranslateAnimator() {
        ValueAnimator valueAnimator;
        if (motionValues.length == 2) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1]);
        } else if (motionValues.length == 3) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2]);
        } else if (motionValues.length == 4) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3]);
        } else if (motionValues.length == 5) {
            valueAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3], motionValues[4]);
        } else {
            return null;
        }
        valueAnimator.setDuration(getDuration(motionDuration));
        // The interpolator is built from the factor attribute as evaluated now, not on each frame.
        final FactorInterpolator factorInterpolator = new FactorInterpolator((float) evaluate(factorExpr));
        valueAnimator.setRepeatCount(getRepeatCount(motionRepeat));
        valueAnimator.setStartDelay((int) evaluate(motionDelay));
        valueAnimator.setInterpolator(factorInterpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float f = Float.parseFloat(valueAnimator.getAnimatedValue().toString());
                offsetX = motionX * f;
                offsetY = motionY * f;
                translateMotion();
            }
        });
        return valueAnimator;
    }

    /**
     * Ends rather than cancels running animators, so each jumps to its final value and its end
     * listeners run; in widget mode nothing is stopped.
     */
    private void stopAnimators() {
        if (mRoot.isWidget()) {
            return;
        }
        if(animators.size() > 0) {
            Iterator it = animators.iterator();
            while (it.hasNext()) {
                Animator next = (Animator) it.next();
                if (next != null && next.isRunning()) {
                    next.end();
                }
            }
        }
    }

    /**
     * Reads a distance limit where 0 disables it, since no distance exceeds Double.MAX_VALUE and
     * every comparison against it then passes.
     */
    private double evaluateLimit(Expression expression) {
        double result = evaluate(expression);
        if (result == 0) {
            result = Double.MAX_VALUE;
        }
        return result;
    }

    /**
     * In widget mode the evaluated duration passes through TimeChecker's capDelay before the int
     * cast; otherwise it is used as evaluated.
     */
    private int getDuration(Expression expression) {
        if (mRoot.isWidget()) {
            long duration = (long) evaluate(expression);
            return (int) TimeChecker.INSTANCE.capDelay(duration);
        } else {
            return (int) evaluate(expression);
        }
    }

    /**
     * Widget mode plays every animation once; elsewhere the repeat attribute applies.
     */
    private int getRepeatCount(Expression expression) {
        if (mRoot.isWidget()) {
            return 0;
        } else {
            return (int) evaluate(expression);
        }
    }

    /**
     * The touch listener is registered on the root, so touches anywhere reach MeshTouchListener,
     * which does its own bounds checks.
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mRoot.addOnTouchListener(new MeshTouchListener());
    }

    /**
     * Each handler's apply casts its argument to Element and forwards it to the matching parse
     * method; the return value is unused.
     */
    private void initHandlers(){
        elementHandlers = new HashMap();
        elementHandlers.put("Translation", new ElementHandler() {
            public Void handle(Element element) {
                parseTranslate(element);
                return null;
            }

            @Override
            public Object apply(Object o) {
                return handle((Element) o);
            }
        });
        elementHandlers.put("Scale", new ElementHandler() {
            public Void handle(Element element) {
                parseScale(element);
                return null;
            }

            @Override
            public Object apply(Object o) {
                return handle((Element) o);
            }
        });
        elementHandlers.put("Rotate", new ElementHandler() {
            public Void handle(Element element) {
                parseRotate(element);
                return null;
            }

            @Override
            public Object apply(Object o) {
                return handle((Element) o);
            }
        });
        elementHandlers.put("Alpha", new ElementHandler() {
            public Void handle(Element element) {
                parseAlpha(element);
                return null;
            }

            @Override
            public Object apply(Object o) {
                return handle((Element) o);
            }
        });
        elementHandlers.put("SinMotion", new ElementHandler() {
            public Void handle(Element element) {
                parseSinMotion(element);
                return null;
            }

            @Override
            public Object apply(Object o) {
                return handle((Element) o);
            }
        });
    }
	
    /**
     * Registers at most once, since later calls see a non-null sensorManager; readings arrive at
     * UI rate in onSensorChanged.
     */
    private void registerSensor() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) mRoot.getContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor accSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Values are comma-separated floats; when the attribute is empty the previous alphaValues stay
     * in place. The animator is created here, so its duration, repeat and delay are evaluated at
     * parse time.
     */
    private void parseAlpha(Element element) {
        alphaDuration = Expression.build(element.getAttribute("duration"), mRoot);
        alphaRepeat = Expression.build(element.getAttribute("repeat"), mRoot);
        alphaDelay = Expression.build(element.getAttribute("delay"), mRoot);
        String values = element.getAttribute("values");
        if (!TextUtils.isEmpty(values)) {
            String[] valuesArray = values.split(",");
            alphaValues = new float[valuesArray.length];
            for (int i = 0; i < valuesArray.length; i++) {
                alphaValues[i] = Float.parseFloat(valuesArray[i]);
            }
        }
        animators.add(createAlphaAnimator());
    }

    /**
     * Clears animators first, then dispatches element children by tag name in document order, so
     * animators holds one entry per Translation, Scale, Rotate or Alpha child in that order.
     */
    private void parseMotions(Element element) {
        animators.clear();
        NodeList nodeList = element.getChildNodes();
        int length = nodeList.getLength();
        for (int i = 0; i < length; i++) {
            Node item = nodeList.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                Element motionElement = (Element)item;
                final ElementHandler elementHandler = (ElementHandler) elementHandlers.get(motionElement.getTagName());
                if (elementHandler != null) {
                    elementHandler.apply(motionElement);
                }
            }
        }
    }

    /**
     * Also reads no_move_distance_x and no_move_distance_y, replacing any values a Translation
     * child set earlier.
     */
    private void parseRotate(Element element) {
        motionDuration = Expression.build(element.getAttribute("duration"), mRoot);
        motionRepeat = Expression.build(element.getAttribute("repeat"), mRoot);
        motionDelay = Expression.build(element.getAttribute("delay"), mRoot);
        String values = element.getAttribute("values");
        if (!TextUtils.isEmpty(values)) {
            String[] valuesArray = values.split(",");
            motionValues = new float[valuesArray.length];
            for (int i = 0; i < valuesArray.length; i++) {
                motionValues[i] = Float.parseFloat(valuesArray[i]);
            }
        }
        noMoveX = Expression.build(element.getAttribute("no_move_distance_x"), mRoot);
        noMoveY = Expression.build(element.getAttribute("no_move_distance_y"), mRoot);
        animators.add(createRotateAnimator());

    }

    private void parseScale(Element element) {
        motionDuration = Expression.build(element.getAttribute("duration"), mRoot);
        motionRepeat = Expression.build(element.getAttribute("repeat"), mRoot);
        motionDelay = Expression.build(element.getAttribute("delay"), mRoot);
        String values = element.getAttribute("values");
        if (!TextUtils.isEmpty(values)) {
            String[] valuesArray = values.split(",");
            motionValues = new float[valuesArray.length];
            for (int i = 0; i < valuesArray.length; i++) {
                motionValues[i] = Float.parseFloat(valuesArray[i]);
            }
        }
        animators.add(createScaleAnimator());

    }

    /**
     * Only flags the sine wave and stores its amplitude and phase step; no animator is created,
     * since doRender drives it.
     */
    private void parseSinMotion(Element element) {
        sinEnabled = true;
        sinAmplitude = Expression.build(element.getAttribute("a"), mRoot);
        sinFactor = Expression.build(element.getAttribute("factor_k"), mRoot);
    }

    /**
     * translateEnabled lets drags and shakes move the mesh as well. Besides the shared motion
     * fields this reads per-axis max and no-move distances.
     */
    private void parseTranslate(Element element) {
        translateEnabled = true;
        motionDuration = Expression.build(element.getAttribute("duration"), mRoot);
        motionRepeat = Expression.build(element.getAttribute("repeat"), mRoot);
        motionDelay = Expression.build(element.getAttribute("delay"), mRoot);
        factorExpr = Expression.build(element.getAttribute("factor"), mRoot);
        String values = element.getAttribute("values");
        if (!TextUtils.isEmpty(values)) {
            String[] valuesArray = values.split(",");
            motionValues = new float[valuesArray.length];
            for (int i = 0; i < valuesArray.length; i++) {
                motionValues[i] = Float.parseFloat(valuesArray[i]);
            }
        }

        maxMoveX = Expression.build(element.getAttribute("max_distance_x"), mRoot);
        maxMoveY = Expression.build(element.getAttribute("max_distance_y"), mRoot);
        noMoveX = Expression.build(element.getAttribute("no_move_distance_x"), mRoot);
        noMoveY = Expression.build(element.getAttribute("no_move_distance_y"), mRoot);

        animators.add(createTranslateAnimator());
    }

    /**
     * dx grows to the right and dy grows upward from the centre, so this is a standard rotation
     * with y flipped for screen coordinates. Vertices whose |dx| or |dy| exceeds the no-move
     * distance snap back to rest. At 90 degrees a vertex 10 px right of the centre moves to 10 px
     * below it.
     */
    private void rotateMotion(float offsetY) {
        try{
            for (int j = 0; j < vertexCount * 2; j += 2) {
                float dx = originalVertices[j] - originalVertices[centerIndex * 2 - 2];
                float dy = originalVertices[centerIndex * 2 - 1] - originalVertices[j + 1];

                double rotation = Math.toRadians(offsetY);
                if(Math.abs(dx) > evaluateLimit(noMoveX)){
                    meshVertices[j] = originalVertices[j];
                    meshVertices[j + 1] = originalVertices[j + 1];
                }else if(Math.abs(dy) > evaluateLimit(noMoveY)){
                    meshVertices[j] = originalVertices[j];
                    meshVertices[j + 1] = originalVertices[j + 1];
                }else{
                    meshVertices[j] = originalVertices[centerIndex * 2 - 2] + ((float) Math.cos(rotation) * dx + (float) Math.sin(rotation) * dy);
                    meshVertices[j + 1] = originalVertices[centerIndex * 2 - 1] - ((float) Math.cos(rotation) * dy - (float) Math.sin(rotation) * dx);
                }
            }
            mRoot.requestRender();
        }catch(Exception ex){
            EffectEngineLog.logErrorWithThrowable("MeshImage", "rotateMotion", ex);
        }
    }

    private void parserElement(Element motionElement) {
        // The mesh attribute holds the column and row segment counts as cols,rows.
        String meshAttr = motionElement.getAttribute("mesh");
        String[] wrap = meshAttr.split(",");
        meshColumns = Expression.build(wrap[0], mRoot);
        meshRows = Expression.build(wrap[1], mRoot);

        String centerPointStr = motionElement.getAttribute("center_point");
        if (TextUtils.isEmpty(centerPointStr)) {
            // Without center_point the centre is the middle vertex in one-based order: mesh 4,4
            // has 25 vertices, 25/2 + 0.5 = 13, which is row 2, column 2 counting from 0.
            centerIndex = (int)((evaluate(meshColumns) + 1) * (evaluate(meshRows) + 1) / 2.0 + 0.5);
        } else {
            centerPoint = Expression.build(centerPointStr, mRoot);
            centerIndex = (int) evaluate(centerPoint);
        }

        // Only the exact string true enables the accelerometer.
        sensorEnabled = "true".equals(motionElement.getAttribute("sensor"));

        // sensorEnabled must be set before initMesh, which registers the sensor when it is on.
        initMesh();
        parseMotions(motionElement);
    }

    /**
     * Moves each vertex to centre + s*(vertex - centre): the shift toward the centre is (1 - s)
     * times its distance. With s = 0.5 a vertex 20 px right of the centre ends 10 px right of it;
     * s = 1 gives the rest grid.
     */
    private void scaleMotion(float offsetY) {
        try{
            for (int j = 0; j < vertexCount * 2; j += 2) {
                float dx = originalVertices[centerIndex * 2 - 2] - originalVertices[j];
                float dy = originalVertices[centerIndex * 2 - 1] - originalVertices[j + 1];
                scaledOffsets[j] = dx * (1 - offsetY);
                scaledOffsets[j + 1] = dy * (1 - offsetY);
            }

            for(int i = 0;i < vertexCount*2;i += 2) {
                meshVertices[i] = originalVertices[i] + scaledOffsets[i];
                meshVertices[i+1] = originalVertices[i+1] + scaledOffsets[i+1];
            }
            mRoot.requestRender();
        }catch(Exception ex){
            EffectEngineLog.logErrorWithThrowable("MeshImage", "scaleMotion", ex);
        }
    }

    /**
     * Recomputes every y as its rest value plus a*sin(2*pi*k/meshColumns + phase), where k is the
     * vertex number in row-major order, so vertical shifts from other motions are replaced while
     * it runs; x is left as is. With meshColumns 4, vertex 2 is half a wave ahead of vertex 0.
     */
    private void sinMotion() {
        try{
            for(int i=0;i<vertexCount*2;i +=2 ) {
                meshVertices[i] += 0;
                float y = (float)(evaluate(sinAmplitude) * (float)Math.sin(i/2.0f/evaluate(meshColumns) * 2*Math.PI + sinPhase));
                meshVertices[i+1] = originalVertices[i+1] + y;
            }
            sinPhase += evaluate(sinFactor);
        }catch(Exception ex){
            EffectEngineLog.logErrorWithThrowable("MeshImage", "sinMotion", ex);
        }
    }

    /**
     * Defers startAnim to the root's handler instead of running it inside the touch callback.
     */
    private void postStartAnim() {
        mRoot.getHandler().post(new Runnable() {
            @Override
            public void run() {
                startAnim();
            }
        });
    }

    /**
     * Vertices outside the no-move box around the centre reset to rest. The rest get each axis
     * offset only while that offset is within its max distance; otherwise that coordinate keeps
     * its previous value. With max_distance_x 50 and offsetX 60, x stays where the last in-range
     * update left it.
     */
    private void translateMotion() {
        try{
            for (int i = 0; i < vertexCount * 2; i += 2) {
                float dx = originalVertices[centerIndex * 2 - 2] - originalVertices[i];
                float dy = originalVertices[centerIndex * 2 - 1] - originalVertices[i + 1];
                float absdx = Math.abs(dx);
                float absdy = Math.abs(dy);
                if(absdx > evaluateLimit(noMoveX)){ // vertices beyond the no-move distance stay in place
                    meshVertices[i] = originalVertices[i];
                    meshVertices[i + 1] = originalVertices[i + 1];
                    continue;
                }
                if(absdy > evaluateLimit(noMoveY)){ // vertices beyond the no-move distance stay in place
                    meshVertices[i] = originalVertices[i];
                    meshVertices[i + 1] = originalVertices[i + 1];
                    continue;
                }

                if(Math.abs(offsetX) <= evaluateLimit(maxMoveX)){
                    meshVertices[i] = originalVertices[i] + offsetX;
                }
                if(Math.abs(offsetY) <= evaluateLimit(maxMoveY)){
                    meshVertices[i + 1] = originalVertices[i + 1] + offsetY;
                }
            }
            mRoot.requestRender();
        }catch(Exception ex){
            EffectEngineLog.logErrorWithThrowable("MeshImage", "translateMotion", ex);
        }
    }

    @Override
    public void doRender(Canvas canvas) {
        try {
            final int duration = 50;
            elapsedTime += duration;
            // sin motion
            if(sinEnabled && (!mRoot.isWidget() || elapsedTime < 3 * 1000)){
                sinMotion();
            }

            // Refreshes the bitmap for the current animation frame, falling back to
            // getBitmap(true) when the cached one is missing or recycled.
            mBitmapProvider.updateFrame(mAni.getCurrentFrame());
            Bitmap bitmap = mCurrentBitmap;
            if ((bitmap == null) || bitmap.isRecycled()) {
                bitmap = getBitmap(true);
            }
            canvas.save();
            // Vertices are relative to the widget, so the canvas is shifted to the originX and
            // originY captured in initMesh.
            canvas.translate(originX, originY);
            if(bitmap != null && !bitmap.isRecycled()){
                final int meshColumns2 = (int) evaluate(meshColumns);
                final int meshRows2 = (int) evaluate(meshRows);
                // drawBitmapMesh takes segment counts, not point counts, and reads
                // (cols+1)*(rows+1) x,y pairs from meshVertices starting at offset 0, with no
                // colours.
                canvas.drawBitmapMesh(bitmap, meshColumns2, meshRows2, meshVertices, 0, null, 0, mPaint);
            }
            canvas.restore();
            if(sinEnabled) { // in widget mode the sin motion stops after 3s
                if (!mRoot.isWidget() || elapsedTime < 3 * 1000) {
                    // Asking for another render keeps frames coming, so the wave keeps moving
                    // without an animator.
                    mRoot.requestRender();
                }
            }

        } catch (Exception ex) {
            EffectEngineLog.logError("MeshImage", "ex:" + ex.getMessage());
        }
    }

    /**
     * Called from parserElement and again from init, so each call rebuilds both grids at rest and
     * rereads the origin from getX and getY.
     */
    public void initMesh(){
        if (sensorEnabled) {
            registerSensor();
        }
        originX = getX();
        originY = getY();
        int meshColumns2 = (int) evaluate(meshColumns) + 1; // points count = segment count + 1
        int meshRows2 = (int) evaluate(meshRows) + 1;
        vertexCount = meshColumns2 * meshRows2;
        meshVertices = new float[vertexCount * 2];
        originalVertices = new float[vertexCount * 2];
        scaledOffsets = new float[vertexCount * 2];

        int index = 0;
        // Rows then columns, so vertex k sits at row k / (cols+1), column k % (cols+1); mesh 2,1
        // puts vertices 0 to 2 along the top edge and 3 to 5 along the bottom.
        for (int row = 0; row < meshRows2; row++) {
            float vertexX = 0;
            float vertexY = getHeight() / (meshRows2 - 1) * row;
            for (int column = 0; column < meshColumns2; column++) {
                vertexX = getWidth() / (meshColumns2 - 1) * column;

                originalVertices[index * 2] = vertexX;
                meshVertices[index * 2] = vertexX;
                originalVertices[index * 2 + 1] = vertexY;
                meshVertices[index * 2+1] = vertexY;

                index += 1;
            }
        }
    }

    @Override
    public void init() {
        super.init();
        initMesh();
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    @Override
    public void onRenderThreadStoped() {
        super.onRenderThreadStoped();
        // Animators are cancelled and then cleared. After this startAnim does nothing until
        // motions are parsed again.
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                animator.cancel();
            }
        }
        animators.clear();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading above 17 m/s^2 on any axis counts as a shake, well beyond the roughly 9.8 from
        // gravity alone; the absolute x and y then become the translate amplitude.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            final float x = Math.abs(event.values[0]);
            final float y = Math.abs(event.values[1]);
            final float z = Math.abs(event.values[2]);
            final float threshold = 17.0f;
            if ((x > threshold) || (y > threshold) || (z > threshold)) {
                if (translateEnabled) {
                    motionX = x;
                    motionY = y;
                }
                // In widget mode a shake only updates the amplitude; animations start from touch
                // instead.
                if (!mRoot.isWidget()) {
                    startAnim();
                }
            }
        }
    }

    @Override
    public void pause() {
        stopAnimators();
    }

    /**
     * Builds a new AnimatorSet on each call and plays every stored animator together, restarting
     * ones already used; with an empty list nothing happens.
     */
    public void startAnim() {
        if(animators.size() > 0){
            AnimatorSet as = new AnimatorSet();
            Iterator it = animators.iterator();
            while(it.hasNext()) {
                as.play((Animator)it.next());
            }
            as.start();
        }
    }

    /**
     * Coordinates are compared against originX, originY and the widget size; only onTouchUp maps
     * them through the root's translate and scale, and only in widget mode.
     */
    private class MeshTouchListener implements View.OnTouchListener {
        private void onTouchDown(MotionEvent event) {
            touchStartX = event.getX();
            touchStartY = event.getY();

            // A touch that lands on the image stops running animations, ending them at their final
            // values, before a drag begins.
            if(touchStartX > originX && touchStartX < originX + getWidth()
                    && touchStartY > originY && touchStartY < originY + getHeight()){
                mRoot.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimators();
                    }
                });
            }
        }

        private boolean onTouchMove(MotionEvent event) {
            final float offsetX = event.getX() - touchStartX;
            final float offsetY = event.getY() - touchStartY;
            // The drag offset accumulates only on accepted moves. touchStartX/Y advance on the
            // same moves, so after leaving the bounds the next accepted move adds the distance
            // from the last accepted point once.
            final float x = event.getX();
            final float y = event.getY();
            if (!(x > originX && x < originX + getWidth() && y > originY
                    && y < originY + getHeight())) {
                return false;
            }
            // Writes the outer fields; the locals above shadow them.
            MeshImage.this.offsetX += offsetX;
            MeshImage.this.offsetY += offsetY;
            if(translateEnabled) {
                translateMotion();
            }
            touchStartX = event.getX();
            touchStartY = event.getY();
            return true;
        }

        private void onTouchUp(MotionEvent event) {
            // Widget mode uses a fixed amplitude of 100 px and starts animations only when the
            // touch is released on the image.
            if (mRoot.isWidget()) {
                final float scale = mRoot.getEventScale();
                final float x = (event.getX() + mRoot.getTranslateX()) / scale;
                final float y = (event.getY() + mRoot.getTranslateY()) / scale;
                motionX = 100;
                motionY = 100;
                if (x > originX && x < originX + getWidth() && y > originY
                        && y < originY + getHeight()) {
                    postStartAnim();
                }
            } else {
                float x = event.getX();
                float y = event.getY();
                try{
                    // The centre vertex's displacement from rest becomes the amplitude, so a
                    // translate animator going from 1 to 0 starts where the drag left the mesh and
                    // returns it to rest.
                    motionX = meshVertices[centerIndex * 2 - 2] - originalVertices[centerIndex * 2 - 2];
                    motionY = meshVertices[centerIndex * 2 - 1] - originalVertices[centerIndex * 2 - 1];
                }catch(Exception ex){
                    EffectEngineLog.logErrorWithThrowable("MeshImage", "onTouchUp", ex);
                }
                if ((x > originX && x < originX + getWidth() && y > originY
                        && y < originY + getHeight()) || translateEnabled) {
                    postStartAnim();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false only for a move outside the image, leaving that event to other
            // handling; every other action returns true.
            boolean pass = true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchDown(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pass = onTouchMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchUp(event);
                    break;
                default:
                    break;
            }
            return pass;
        }
    }

}
