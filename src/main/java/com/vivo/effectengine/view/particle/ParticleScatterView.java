/*
 * Scatters an image widget into animated particles. With a src bitmap, the view is sampled into a
 * grid of coloured circles or squares; without one, configured Item bitmaps are scattered around a
 * centre point. The constructor builds the animator, then parses the element's expressions and
 * evaluates them once in calculateValue, which may start a run at once. A finger lift, or the
 * start expression, leads through doStart or startAnim to start, which rebuilds the particle grid
 * with a Particle subclass chosen by style and posts the animator. While it runs, doRender hands
 * each particle the animated value from 0 to 1.5 and draws it; when idle in src mode it draws the
 * bitmap, or keeps it hidden after a finished forward run.
 */
package com.vivo.effectengine.view.particle;

import util.EffectEngineLog;
import util.EngineUtils;
import timing.TimeChecker;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.view.particle.anim.AllAroundParticle;
import com.vivo.effectengine.view.particle.anim.BlowOutParticle;
import com.vivo.effectengine.view.particle.anim.BubbleParticle;
import com.vivo.effectengine.view.particle.anim.DoubleSideParticle;
import com.vivo.effectengine.view.particle.anim.OrientationParticle;
import com.vivo.effectengine.view.particle.anim.Particle;
import com.vivo.effectengine.view.particle.anim.ShakeUpParticle;
import com.vivo.effectengine.view.particle.anim.SinkParticle;
import com.vivo.effectengine.widgets.WidgetException;
import com.vivo.effectengine.widgets.image.ImageWidget;

import java.lang.reflect.Array;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ParticleScatterView extends ImageWidget {
    /**
     * Shared by every instance; the animated value advances slowly at first and faster toward the
     * end.
     */
    private static final Interpolator INTERPOLATOR = new AccelerateInterpolator(0.5f);
    public static final String TAG = "ParticleScatter";
    /**
     * Runs from 0 to mEndValue (1.5), and drawParticle feeds its current value to every particle
     * each frame. Its isStarted() is what most methods check to tell whether a scatter is in
     * progress.
     */
    public ValueAnimator mValueAnimator;
    private Runnable mRun;
    /**
     * Touch-down point; in widget mode it is mapped into root coordinates, otherwise it is the raw
     * event position.
     */
    protected float mDownX;
    protected float mDownY;
    /**
     * Point that doStart tests against the touch areas or the view bounds when the finger lifts.
     */
    private float mTouchX;
    private float mTouchY;
    private ArrayList<Bitmap> mItemBitmapList;
    /**
     * Grid indexed [row][column], rebuilt by calculateParticles on every start.
     */
    private Particle[][] mParticleItems;
    /**
     * Set by start and cleared by pause. In src mode, doRender reads it after the animator stops
     * and keeps the bitmap hidden unless mReverse is set.
     */
    private boolean mIsStarted;
    private float mCurX;
    private float mCurY;
    private boolean mCanStart = true;

    /**
     * Running totals of the Item counts; the last entry is the total number of item particles.
     */
    private ArrayList<Integer> mItemNumber;
    private Expression mDurationExpression;
    private Expression mCenterPointX;
    private Expression mCenterPointY;
    /**
     * Filled by parseRect during construction, so the constructor creates it before parsing.
     */
    private final ArrayList<RectRange> mRectList;
    private int mStyle;
    private Expression mStyleExpression;
    /**
     * 0 until setParticlePos runs, then 1; it multiplies the random offsets in setStartXY.
     */
    private int mFlag = 0;
    /**
     * Duration divided by the root's current frame rate, handed to every particle.
     */
    private int mTimes;
    /**
     * One Item index per particle slot, drawn by recordItemList with weights taken from
     * mItemNumber.
     */
    private int[] mItemList;
    private EngineWidgetRoot mEngineWidgetRoot;
    private Expression mControlModeExpression;
    /**
     * 1 stops a finger lift from starting the scatter; any nonzero value lets the start expression
     * start it at parse time.
     */
    private int mControlMode;
    private int mPosX;
    private int mPosY;
    /**
     * Main run time in milliseconds, without mShakeTime.
     */
    private Long mDuration = 0L;
    private Expression mTranslateX;
    private Expression mTranslateY;
    /**
     * Centre of the particle grid; taken from the touch point, or from the centerX/centerY
     * expressions in startAnim.
     */
    private float mCenterX;
    private float mCenterY;
    private float mStartX;
    private float mStartY;

    /** Touch area whose bounds are expressions evaluated against the root's variables. */
    private static class RectRange {
        Expression left;
        Expression right;
        Expression top;
        Expression bottom;

        RectRange(Expression left, Expression top, Expression right, Expression bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Sampling size for the source bitmap, never below 20 px (see recordDefaultSize).
     */
    private float mBitmapHeight;
    private float mBitmapWidth;
    private float mBottom;
    /**
     * Non-zero only when the configured radius was raised to 5; style 10 then uses it as the base
     * bubble radius.
     */
    private int mBubbleRealRadius;
    private final float mEndValue = 1.5f;
    /**
     * Base particle radius r: each particle gets a radius in [r, 2r), and the source bitmap is
     * sampled in cells 2r wide.
     */
    private int mRadiusMulDp = 5;
    /**
     * View bounds; recordDefaultSize replaces it on every render, and calculateParticles replaces
     * it in item mode.
     */
    private Rect mRect = new Rect();
    private float mLeft;
    private Expression mRadius;
    private float mRight;
    private Expression mShape;
    /**
     * Share of the whole animation taken by the shake phase, computed in calculateValue.
     */
    private float mShakeEndValue;
    private Long mShakeTime = 0L;
    private Expression mShakeTimeExpression;
    private Expression mStartExpression;
    private float mTop;
    private boolean mUnlockFlag;
    private boolean mReverse;
    private int mNumber = 0;
    /**
     * Used for particle creation, item selection and the random shape choice. It is null only if
     * parsing failed before it was created, which makes calculateParticles do nothing.
     */
    private SecureRandom mSecureRandom = null;

    /**
     * Called from the animator listener when a run starts; empty here so subclasses can react.
     */
    public void onWidgetAnimationStart() {
    }

    /**
     * Called from the animator listener when a run ends or is cancelled; empty here.
     */
    public void onWidgetAnimationEnd() {
    }

    /**
     * The animator must exist before parserElement, because setReverse configures it and
     * calculateValue may start it through setStart.
     */
    public ParticleScatterView(Element element, EngineWidgetRoot engineWidgetRoot) throws WidgetException {
        super(element, engineWidgetRoot);
        mRectList = new ArrayList<>();
        mEngineWidgetRoot = engineWidgetRoot;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        initValueAnimator();
        parserElement(element);
    }

    /**
     * Always returns false, so the event is not consumed. On up it starts through doStart unless
     * control mode is 1 or a run is active. A tap that TimeChecker.isWithinThreeSeconds flags for
     * the last clickTime is logged and dropped; clickTime goes back to 0 when the animator ends or
     * on pause.
     */
    @Override
    public boolean onTouch(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // The down point is stored and the up event decides whether to start.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP) {
                if (mControlMode != 1 && !mValueAnimator.isStarted()) {
                    if (TimeChecker.INSTANCE.isWithinThreeSeconds(clickTime)) {
                        EffectEngineLog.logWarning("ParticleScatter", "fast click!");
                    } else {
                        clickTime = System.currentTimeMillis();
                        doStart();
                    }
                }
            }
        } else if (mEngineWidgetRoot.isWidget()) {
            // Maps the event into root coordinates: with x = 100, translateX = 20 and scale 2,
            // mDownX = (100 + 20) / 2 = 60.
            float scale = mRoot.getEventScale();
            mDownX = (motionEvent.getX() + mRoot.getTranslateX()) / scale;
            mDownY = (motionEvent.getY() + mRoot.getTranslateY()) / scale;
            mCenterX = mDownX;
            mCenterY = mDownY;
            mTouchX = mDownX;
            mTouchY = mDownY;
        } else {
            mDownX = motionEvent.getX();
            mDownY = motionEvent.getY();
            mCenterX = motionEvent.getX();
            mCenterY = motionEvent.getY();
            mTouchX = motionEvent.getX();
            mTouchY = motionEvent.getY();
        }
        return false;
    }

    /**
     * Order matters here. setReverse needs the animator, and the random source must exist before
     * parseSrc because recordItemList draws from it. calculateValue comes last since it evaluates
     * the expressions built here and may start the animation. Any exception is logged and
     * swallowed, and every later step is skipped.
     */
    private void parserElement(Element element) throws WidgetException {
        if (element == null) {
            throw new WidgetException("null element or null root");
        }
        try {
            mDurationExpression = Expression.build(element.getAttribute("duration"), mRoot);
            mStyleExpression = Expression.build(element.getAttribute("style"), mRoot);
            mShakeTimeExpression = Expression.build(element.getAttribute("shaketime"), mRoot);
            mStartExpression = Expression.build(element.getAttribute("start"), mRoot);
            mControlModeExpression = Expression.build(element.getAttribute("controlMode"), mRoot);
            mTranslateX = Expression.build(element.getAttribute("translateX"), mRoot);
            mTranslateY = Expression.build(element.getAttribute("translateY"), mRoot);
            mReverse = Boolean.parseBoolean(element.getAttribute("reverse"));
            setReverse();
            mUnlockFlag = Boolean.parseBoolean(element.getAttribute("unlock"));
            mSecureRandom = genSecureRandom();
            parseSrc(element);
            calculateValue();
        } catch (Exception e) {
            EffectEngineLog.logWarning("ParticleScatter", e.getMessage() + "");
        }
    }

    private void calculateValue() {
        // A radius below 5, including the default 2, is raised to 5, and only then is
        // mBubbleRealRadius set.
        int radius = (int) EngineUtils.evaluateOrDefault(mRadius, mEngineWidgetRoot, 2.0d);
        if (radius < 5) {
            radius = 5;
            mBubbleRealRadius = 5;
        }
        mRadiusMulDp = radius;
        int duration = (int) EngineUtils.evaluateOrDefault(mDurationExpression, mEngineWidgetRoot, 1000.0d);
        mDuration = Long.valueOf(duration);
        // In widget mode the duration is capped by TimeChecker and halved when reversed, because
        // the reversed animator plays twice: 1000 ms left uncapped becomes 500 ms each way.
        if (mRoot.isWidget()) {
            mDuration = TimeChecker.INSTANCE.capDelay(mDuration);
            if (mReverse) {
                mDuration = Long.valueOf(mDuration / 2);
            }
        }
        // Uses the uncapped duration value, not mDuration.
        mTimes = (int) (duration / mEngineWidgetRoot.getCurFrameRate());
        mShakeEndValue = ((float) mShakeTime) / ((float) (mDuration + mShakeTime));
        int shakeTimeValue = (int) EngineUtils.evaluateOrDefault(mShakeTimeExpression, mEngineWidgetRoot, 150.0d);
        // Negative shake times are clamped to 0.
        int shakeTime = shakeTimeValue < 0 ? 0 : shakeTimeValue;
        mShakeTime = Long.valueOf(shakeTime);
        // With 150 ms of shake and a 1000 ms duration this gives 150 / 1150 ≈ 0.13.
        mShakeEndValue = ((float) shakeTime) / ((float) (mDuration + mShakeTime));
        setStyle((int) EngineUtils.evaluateOrDefault(mStyleExpression, mEngineWidgetRoot, 1.0d));
        // Control mode must be read before setStart, which checks it.
        mControlMode = (int) EngineUtils.evaluateOrDefault(mControlModeExpression, mEngineWidgetRoot, 0.0d);
        setStart((int) EngineUtils.evaluateOrDefault(mStartExpression, mEngineWidgetRoot, 0.0d));
    }

    /**
     * With src, the bitmap is sampled into coloured shape particles, and shape and radius are
     * read. Without src, the Item children supply bitmap particles. Returns whether setup
     * succeeded; the src path always returns true.
     */
    private boolean parseSrc(Element element) {
        if (!TextUtils.isEmpty(mAni.getSrc())) {
            mShape = Expression.build(element.getAttribute("shape"), mRoot);
            mRadius = Expression.build(element.getAttribute("radius"), mRoot);
            return true;
        }
        return parserItem(element);
    }

    private void setReverse() {
        if (mReverse) {
            // Repeat mode REVERSE with one repeat, so the particles play forward and then
            // back. This has to run after initValueAnimator.
            mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mValueAnimator.setRepeatCount(1);
        }
    }

    // Starts right away when the "start" value is 1 and a control mode is set.
    private void setStart(float value) {
        // The start value is compared with 1 within 1e-4 to allow for float error from the
        // expression.
        if (Math.abs(value - 1.0f) >= 1.0E-4f || mControlMode == 0) {
            return;
        }
        startAnim();
    }

    @Override
    public void doRender(Canvas canvas) {
        // Runs first on each frame so mRect and the sampling size follow the current layout.
        recordDefaultSize();
        if (!TextUtils.isEmpty(mAni.getSrc())) {
            if (mRoot.isWidget() && mCurrentBitmap == null) {
                updateBitmap(false);
            }
            if (mCurrentBitmap == null) {
                return;
            }
            // While idle, the bitmap is drawn stretched to mRect. After a finished run it stays
            // hidden, except in reverse mode: the particles have come back, so the flag is
            // cleared, alpha restored and the bitmap shown again.
            if (!mValueAnimator.isStarted()) {
                if (mIsStarted) {
                    if (!mReverse) {
                        return;
                    }
                    mIsStarted = false;
                    mPaint.setAlpha(255);
                }
                canvas.drawBitmap(mCurrentBitmap, null, mRect, mPaint);
                return;
            }
        }
        // Item mode always gets here; drawParticle draws nothing while the animator is idle.
        drawParticle(canvas);
    }

    /**
     * Advances each particle to the animator's current value and draws those with alpha above 0.
     * In widget mode the canvas density is set to 0 for the loop and put back by hand afterwards,
     * since canvas.restore does not restore density.
     */
    private void drawParticle(Canvas canvas) {
        if (!mValueAnimator.isStarted()) {
            return;
        }
        int density = canvas.getDensity();
        boolean restoreDensity;
        if (density != 0 && mRoot.isWidget()) {
            canvas.save();
            canvas.setDensity(0);
            restoreDensity = true;
        } else {
            restoreDensity = false;
        }
        int length = mParticleItems.length;
        int row = 0;
        int itemIndex = 0;
        while (row < length) {
            for (Particle particle : mParticleItems[row]) {
                particle.baseCalculateMove(((Float) mValueAnimator.getAnimatedValue()).floatValue());
                // Particle alpha scales the pixel's own alpha: 0.5 on a colour with alpha 200
                // gives 100.
                if (particle.alpha > 0.0f) {
                    if (!TextUtils.isEmpty(mAni.getSrc())) {
                        mPaint.setColor(particle.color);
                        mPaint.setAlpha((int) (particle.alpha * Color.alpha(particle.color)));
                        drawShape(canvas, particle);
                    } else {
                        // The canvas is shifted by half the bitmap size so curX, curY is the
                        // bitmap's centre, then shifted back for the next particle. mItemList has
                        // total entries and the grid holds floor(sqrt(total))² particles, so with
                        // 30 items only 25 slots are used.
                        mPaint.setAlpha((int) (particle.alpha * 255.0f));
                        canvas.translate(-(mItemBitmapList.get(mItemList[itemIndex]).getWidth() / 2), -(mItemBitmapList.get(mItemList[itemIndex]).getHeight() / 2));
                        canvas.drawBitmap(mItemBitmapList.get(mItemList[itemIndex]), particle.curX, particle.curY, mPaint);
                        canvas.translate(mItemBitmapList.get(mItemList[itemIndex]).getWidth() / 2, mItemBitmapList.get(mItemList[itemIndex]).getHeight() / 2);
                        itemIndex++;
                    }
                }
            }
            row++;
        }
        if (restoreDensity) {
            canvas.restore();
            canvas.setDensity(density);
        }
        if (mEngineWidgetRoot.isWidget()) {
            return;
        }
        // Outside widget mode each frame asks the keyguard view to redraw, which keeps the
        // animation advancing.
        mEngineWidgetRoot.getBasekeyguardView().postInvalidate();
    }

    /**
     * Shape 0 draws a circle centred on the particle. Shape 1 draws a square of side radiusPar
     * with its top-left at the particle. Any other value picks square or circle at random on each
     * draw. mShape is evaluated per particle per frame.
     */
    private void drawShape(Canvas canvas, Particle particle) {
        if (EngineUtils.evaluateOrDefault(mShape, mEngineWidgetRoot, 0.0d) != 0.0d) {
            if (EngineUtils.evaluateOrDefault(mShape, mEngineWidgetRoot, 0.0d) == 1.0d) {
                canvas.drawRect(particle.curX, particle.curY, particle.curX + particle.radiusPar, particle.curY + particle.radiusPar, mPaint);
                return;
            } else if (mSecureRandom.nextInt(2) != 0) {
                canvas.drawRect(particle.curX, particle.curY, particle.curX + particle.radiusPar, particle.curY + particle.radiusPar, mPaint);
                return;
            }
        }
        canvas.drawCircle(particle.curX, particle.curY, particle.radiusPar, mPaint);
    }

    /**
     * Adds a random offset to the grid origin, up to columns × r horizontally and rows × r
     * vertically: 10 columns of radius 5 spread start X over 50 px. mFlag = 0 would turn the
     * offset off.
     */
    private void setStartXY(int row, int column, float startX, float startY, int columns, int rows) {
        mParticleItems[row][column].startX = (mFlag * mSecureRandom.nextFloat() * columns * mRadiusMulDp) + startX;
        mParticleItems[row][column].startY = (mFlag * mSecureRandom.nextFloat() * rows * mRadiusMulDp) + startY;
    }

    /**
     * Places the grid origin relative to the centre. Widget mode subtracts half the grid size and
     * other modes the full size, so 10 columns of radius 5 start 25 px or 50 px left of centre.
     */
    private void setParticlePos(int columns, int rows) {
        if (mRoot.isWidget()) {
            mStartX = mCenterX - ((columns * mRadiusMulDp) / 2.0f);
            mStartY = mCenterY - ((mRadiusMulDp * rows) / 2.0f);
        } else {
            mStartX = mCenterX - (columns * mRadiusMulDp);
            mStartY = mCenterY - (mRadiusMulDp * rows);
        }
        mFlag = 1;
    }

    /**
     * Prefers the platform's strong SecureRandom and falls back to a default one when none is
     * available.
     */
    public static SecureRandom genSecureRandom() {
        try {
            return SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException unused) {
            return new SecureRandom();
        }
    }

    // Styles outside 1..10 fall back to style 1.
    private void setStyle(float style) {
        if (style < 1.0f || style > 10.0f) {
            style = 1.0f;
        }
        mStyle = (int) style;
    }

    /**
     * Radius is random in [r, 2r). The style picks the Particle subclass and how the translate
     * values are signed: style 1 always gets a negative Y, style 3 a negative X and style 4 a
     * positive X. Styles 3 to 6 also get a stagger in [0, 1.5) from the cell's rank in a sweep
     * order.
     */
    private void createParticle(int columns, int rows, int row, int column, int color, SecureRandom secureRandom, float translateX, float translateY) {
        float radius = mRadiusMulDp + (secureRandom.nextFloat() * mRadiusMulDp);
        setParticlePos(columns, rows);
        switch (mStyle) {
            case 1:
                mParticleItems[row][column] = new BlowOutParticle(color, (int) radius, mRect, secureRandom, 1.0f, translateX, -Math.abs(translateY), mTimes, mShakeEndValue);
                return;
            case 2:
                mParticleItems[row][column] = new SinkParticle(color, (int) radius, mRect, secureRandom, 1.0f, translateX, translateY, mTimes, mShakeEndValue);
                return;
            case 3:
                // Column-major sweep from the left: with 10 × 10 cells, column 2, row 3 gives
                // (2·10 + 3) · 1.5 / 100 = 0.345.
                mParticleItems[row][column] = new OrientationParticle(color, (int) radius, mRect, secureRandom, 1.0f, -Math.abs(translateX), Math.abs(translateY), ((column * rows) + row) * 1.5f / (rows * columns), mTimes, mShakeEndValue);
                setStartXY(row, column, mStartX, mStartY, columns, rows);
                return;
            case 4:
                // Same sweep, with columns counted from the right.
                mParticleItems[row][column] = new OrientationParticle(color, (int) radius, mRect, secureRandom, 1.0f, Math.abs(translateX), Math.abs(translateY), ((((columns - column) - 1) * rows) + row) * 1.5f / (rows * columns), mTimes, mShakeEndValue);
                setStartXY(row, column, mStartX, mStartY, columns, rows);
                return;
            case 5:
                // Row-major sweep from the top; style 6 below counts rows from the bottom.
                mParticleItems[row][column] = new OrientationParticle(color, (int) radius, mRect, secureRandom, 1.0f, translateX, Math.abs(translateY), ((row * columns) + column) * 1.5f / (rows * columns), mTimes, mShakeEndValue);
                setStartXY(row, column, mStartX, mStartY, columns, rows);
                return;
            case 6:
                mParticleItems[row][column] = new OrientationParticle(color, (int) radius, mRect, secureRandom, 1.0f, translateX, Math.abs(translateY), ((((rows - row) - 1) * columns) + column) * 1.5f / (rows * columns), mTimes, mShakeEndValue);
                setStartXY(row, column, mStartX, mStartY, columns, rows);
                return;
            case 7:
                // The Y sign comes from comparing the column with rows / 2: with 10 rows, column 6
                // gets −1, column 5 gets 0 and column 4 gets +1.
                mParticleItems[row][column] = new AllAroundParticle(color, (int) radius, mRect, secureRandom, 1.5f, translateX, (column > rows / 2 ? -1 : column >= rows / 2 ? 0 : 1) * translateY, mTimes, mShakeEndValue);
                return;
            case 8:
                mParticleItems[row][column] = new DoubleSideParticle(color, (int) radius, mRect, secureRandom, 1.5f, translateX, translateY, mTimes, mShakeEndValue);
                setStartXY(row, column, mStartX, mStartY, columns, rows);
                return;
            case 9:
                mParticleItems[row][column] = new ShakeUpParticle(color, (int) radius, mRect, secureRandom, 1.5f, translateX, translateY, mTimes, mShakeEndValue);
                setStartXY(row, column, mStartX, mStartY, columns, rows);
                return;
            case 10:
                // When the radius was clamped to 5, that value becomes the base instead.
                if (mBubbleRealRadius > 0) {
                    radius = mBubbleRealRadius + (secureRandom.nextFloat() * mRadiusMulDp);
                }
                BubbleParticle bubbleParticle = new BubbleParticle(color, (int) radius, mRect, secureRandom, 1.5f, translateX, translateY, mTimes, mShakeEndValue);
                mParticleItems[row][column] = bubbleParticle;
                setStartXY(row, column, mStartX, mStartY, columns, rows);
                float diameter = 2.0f * radius;
                // In item mode each bubble sits on its own cell of a grid spaced one diameter
                // apart; with src, all share the grid origin.
                bubbleParticle.initAnimParam(TextUtils.isEmpty(mAni.getSrc()) ? (column * diameter) + mStartX : mStartX, TextUtils.isEmpty(mAni.getSrc()) ? (row * diameter) + mStartY : mStartY);
                return;
            default:
                return;
        }
    }

    /**
     * Builds a fresh grid on each run. With src, a 200 × 100 view of radius 5 gives 20 columns and
     * 10 rows, each coloured by the pixel at its cell centre. Without src the grid is a square of
     * floor(sqrt(total)) per side, and mRect shrinks to a square that size around the centre.
     */
    private void calculateParticles() {
        int rows;
        int columns;
        Bitmap bitmap;
        if (mSecureRandom == null) {
            return;
        }
        bitmap = null;
        if (!TextUtils.isEmpty(mAni.getSrc())) {
            // One particle per sampled cell of the source bitmap.
            columns = (int) (mBitmapWidth / (mRadiusMulDp * 2.0f));
            rows = (int) (mBitmapHeight / (mRadiusMulDp * 2.0f));
            // Works on an ARGB_8888 copy scaled to the sampling size, or on a blank bitmap when
            // none is loaded. changeBitmapSize recycles the intermediate copy, and the result is
            // recycled after sampling.
            bitmap = (mCurrentBitmap != null ? changeBitmapSize(mCurrentBitmap.copy(Bitmap.Config.ARGB_8888, false), (int) mBitmapWidth, (int) mBitmapHeight) : Bitmap.createBitmap((int) mBitmapWidth, (int) mBitmapHeight, Bitmap.Config.ARGB_8888));
        } else {
            rows = (int) Math.sqrt(mItemNumber.get(mItemNumber.size() - 1).intValue());
            columns = rows;
            mRect = new Rect((int) (mCenterX - (rows / 2.0f)), (int) (mCenterY - (rows / 2.0f)), (int) (mCenterX + (rows / 2.0f)), (int) (mCenterY + (rows / 2.0f)));
        }
        mParticleItems = (Particle[][]) Array.newInstance(Particle.class, rows, columns);
        float translateX = (float) EngineUtils.evaluateOrDefault(mTranslateX, mEngineWidgetRoot, 3.0d);
        float translateY = (float) EngineUtils.evaluateOrDefault(mTranslateY, mEngineWidgetRoot, 4.0d);
        int radius = mRadiusMulDp;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Samples at cell centres: column 3 with radius 5 reads x = 35. The last column
                // reads at 2r·columns − r, which stays below the width because columns is floored.
                int pixel = TextUtils.isEmpty(mAni.getSrc()) ? 0 : bitmap.getPixel((mPosX = (column * radius * 2) + radius), (mPosY = (row * radius * 2) + radius));
                createParticle(columns, rows, row, column, pixel, mSecureRandom, translateX, translateY);
            }
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Item mode starts on the first touch area whose bounds, evaluated now, contain the lift point
     * (edges included). With src, the lift point must fall inside the view at its current
     * position; setRect first moves mRect there, keeping its size.
     */
    private void doStart() {
        if (TextUtils.isEmpty(mAni.getSrc())) {
            float touchX = mTouchX;
            float touchY = mTouchY;
            for (int i = 0; i < mRectList.size(); i++) {
                double pointX = touchX;
                if (pointX >= mRectList.get(i).left.evaluate(mEngineWidgetRoot.getVariables()) && pointX <= mRectList.get(i).right.evaluate(mEngineWidgetRoot.getVariables())) {
                    double pointY = touchY;
                    if (pointY >= mRectList.get(i).top.evaluate(mEngineWidgetRoot.getVariables()) && pointY <= mRectList.get(i).bottom.evaluate(mEngineWidgetRoot.getVariables())) {
                        start();
                        return;
                    }
                }
            }
            return;
        }
        mCurX = getX();
        mCurY = getY();
        float x = getX();
        float y = getY();
        float right = x + mRect.width();
        float bottom = y + mRect.height();
        setRect();
        if (mTouchX < x || mTouchX > right || mTouchY < y || mTouchY > bottom) {
            return;
        }
        if (mCanStart || mReverse) {
            startSrcAnimation();
        }
    }

    /**
     * Loads each Item bitmap scaled to its width and height, each capped at 500. It keeps a
     * running total of counts, where a count of 4 or less becomes 10: counts 20, 3, 15 give totals
     * 20, 30, 45. A parse error is logged and returns false. With no items mItemList stays null,
     * and start does nothing.
     */
    private boolean parserItem(Element element) {
        mItemBitmapList = new ArrayList<>();
        mItemNumber = new ArrayList<>();
        parseRect(element);
        mCenterPointX = Expression.build(element.getAttribute("centerX"), mRoot);
        mCenterPointY = Expression.build(element.getAttribute("centerY"), mRoot);
        try {
            NodeList elementsByTagName = element.getElementsByTagName("Item");
            if (elementsByTagName != null) {
                int length = elementsByTagName.getLength();
                int total = 0;
                for (int i = 0; i < length; i++) {
                    Element item = (Element) elementsByTagName.item(i);
                    String src = item.getAttribute("src");
                    int width = Integer.parseInt(item.getAttribute("width"));
                    int height = Integer.parseInt(item.getAttribute("height"));
                    if (width > 500) {
                        width = 500;
                    }
                    if (height > 500) {
                        height = 500;
                    }
                    mItemBitmapList.add(changeBitmapSize(mEngineWidgetRoot.getResourceManager().getSourcesBitmap(src), width, height));
                    int number = Integer.parseInt(item.getAttribute("number"));
                    if (number <= 4) {
                        number = 10;
                    }
                    mNumber = number;
                    // Running total, used as upper bounds when picking items at random.
                    total += number;
                    mItemNumber.add(Integer.valueOf(total));
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo("ParticleScatter", "parserItem error: " + e);
            return false;
        }
        if (mItemBitmapList.isEmpty()) {
            return false;
        }
        recordItemList();
        return true;
    }

    // "rect" holds groups of four ';'-separated expressions: left;top;right;bottom.
    private void parseRect(Element element) {
        String[] parts;
        int count;
        String attribute = element.getAttribute("rect");
        // Only whole groups count and extra parts are dropped, so five parts give one area. With
        // fewer than four parts the whole screen is used.
        if (attribute != null && (count = (parts = attribute.split(";")).length / 4) >= 1) {
            for (int i = 0; i < count * 4; i += 4) {
                mRectList.add(setRectItem(parts[i], parts[i + 1], parts[i + 2], parts[i + 3]));
            }
            return;
        }
        mRectList.add(setRectItem("0", "0", "#screen_width", "#screen_height"));
    }

    private RectRange setRectItem(String left, String top, String right, String bottom) {
        return new RectRange(Expression.build(left, mRoot), Expression.build(top, mRoot), Expression.build(right, mRoot), Expression.build(bottom, mRoot));
    }

    /**
     * Each slot draws a number below the total and takes the first item whose running total is
     * greater, so item i is picked with probability count_i / total. With totals 20, 30, 45, a
     * draw of 25 picks item 1.
     */
    private void recordItemList() {
        ArrayList<Integer> itemNumber = mItemNumber;
        int size = itemNumber.size();
        int total = itemNumber.get(itemNumber.size() - 1).intValue();
        if (total == 0) {
            total = 1;
        }
        mItemList = new int[total];
        for (int i = 0; i < total; i++) {
            int nextInt = mSecureRandom.nextInt(total);
            int index = 0;
            while (true) {
                if (index >= size) {
                    break;
                } else if (nextInt < itemNumber.get(index).intValue()) {
                    mItemList[i] = index;
                    break;
                } else {
                    index++;
                }
            }
        }
    }

    /**
     * Moves mRect to the view's current position, keeping its width and height.
     */
    private void setRect() {
        mRect.set((int) getX(), (int) getY(), (int) (getX() + mRect.width()), (int) (getY() + mRect.height()));
    }

    /**
     * Scales with filtering to the target size, using 40 for a non-positive target. The input is
     * recycled unless sameAs finds the result identical, since createBitmap can hand back the
     * input itself. Callers must not reuse the bitmap they pass in.
     */
    private Bitmap changeBitmapSize(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (targetWidth <= 0) {
            targetWidth = 40;
        }
        if (targetHeight <= 0) {
            targetHeight = 40;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(((float) targetWidth) / width, ((float) targetHeight) / height);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (!bitmap.sameAs(scaledBitmap)) {
            bitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Sizes under 20 px are raised to 20 for sampling, while mRect follows the layout bounds.
     */
    private void recordDefaultSize() {
        if (getWidth() > 20.0f) {
            mBitmapWidth = getWidth();
        } else {
            mBitmapWidth = 20.0f;
        }
        if (getHeight() > 20.0f) {
            mBitmapHeight = getHeight();
        } else {
            mBitmapHeight = 20.0f;
        }
        mLeft = getLeft();
        mRight = getLeft() + getWidth();
        mTop = getTop();
        mBottom = getTop() + getHeight();
        mRect = new Rect((int) mLeft, (int) mTop, (int) mRight, (int) mBottom);
    }

    /**
     * Sets the full run time, rebuilds the particles and posts the animator start to the root's
     * handler. mIsStarted is set at once, so doRender hides the source bitmap from the next frame.
     */
    public void start() {
        if (TextUtils.isEmpty(mAni.getSrc()) && mItemList == null) {
            return;
        }
        mValueAnimator.setDuration(mDuration + mShakeTime);
        calculateParticles();
        mEngineWidgetRoot.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mValueAnimator.start();
            }
        });
        mIsStarted = true;
    }

    /**
     * Cancelling also fires onAnimationEnd. clickTime is cleared so the next tap is not throttled,
     * and the paint goes back to its defaults.
     */
    @Override
    public void pause() {
        ValueAnimator valueAnimator = mValueAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        mIsStarted = false;
        mPaint.reset();
        clickTime = 0L;
    }

    /**
     * Animates from 0 to 1.5 with INTERPOLATOR. The end listener clears clickTime, so a tap right
     * after a run is accepted.
     */
    private void initValueAnimator() {
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(0.0f, mEndValue);
        ValueAnimator valueAnimator = mValueAnimator;
        valueAnimator.setInterpolator(INTERPOLATOR);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
                onWidgetAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                clickTime = 0L;
                onWidgetAnimationEnd();
            }
        });
    }

    /**
     * Starts without a touch. Item mode centres the grid on the centerX and centerY expressions
     * (default 0), and src mode skips the bounds check in doStart.
     */
    private void startAnim() {
        if (mValueAnimator.isStarted()) {
            return;
        }
        if (TextUtils.isEmpty(mAni.getSrc())) {
            mCenterX = (float) EngineUtils.evaluateOrDefault(mCenterPointX, mEngineWidgetRoot, 0.0d);
            mCenterY = (float) EngineUtils.evaluateOrDefault(mCenterPointY, mEngineWidgetRoot, 0.0d);
            start();
        } else if (mCanStart || mReverse) {
            mCurX = getX();
            mCurY = getY();
            setRect();
            startSrcAnimation();
        }
    }

    /**
     * Starts the run and posts mRun on the root's handler after the whole run, duration plus shake
     * time, e.g. 1000 + 150 = 1150 ms.
     */
    private void startSrcAnimation() {
        start();
        mEngineWidgetRoot.getHandler().postDelayed(mRun, mDuration.longValue() + mShakeTime.longValue());
    }
}
