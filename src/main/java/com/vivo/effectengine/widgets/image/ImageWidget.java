/*
 * Draws one image element of a parsed layout onto a Canvas, either as a still bitmap or as an
 * animated GIF. The constructor reads the element's attributes (masks, blur, gradients, xfermode,
 * source-rect expressions, scale type) and creates an ImageLoader. After that, tick and
 * updateBitmap refresh mCurrentBitmap and copy the size and position that doRender later reads
 * through drawImage. Still bitmaps take a plain, nine-patch, source-rect, mask-buffer or
 * layered-xfermode path. GIFs are drawn from a Movie whose play time is pause-adjusted uptime. In
 * widget roots, GIF playback is bounded by a loop count and paired with a "Gif" run state, which
 * playGif and onWakeUp acquire and stopGif releases.
 */
package com.vivo.effectengine.widgets.image;

import util.EffectEngineLog;
import util.EngineUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Movie;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import app.engine.data.DoubleVariable;
import app.engine.data.ImageLoader;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.AnimatedWidget;
import com.vivo.effectengine.widgets.WidgetException;
import com.vivo.effectengine.widgets.WidgetGroup;

import animation.ImageMask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The geometry fields mX, mY, mWidth and mHeight are copied from the animation in updateBitmap,
 * and every draw path reads them. getX, getY, getWidth and getHeight are overridden to return
 * these copies instead of the animated values.
 */
public class ImageWidget extends AnimatedWidget {
    // Holder for a rotated point; both coordinates are stored as Double.
    private static class RotatePoint {
        /**
         * Both fields are boxed and start as null until rotatePoint first writes them, which is
         * why renderWithMask checks them for null before unboxing.
         */
        public Object pointX;
        public Object pointY;
    }
    public static final String MASK_TAG_NAME = "Mask";
    private static final int SCALE_TYPE_CROP_CENTER = 1;
    private static final String TAG = "ImageWidget";
    public static final String TAG_NAME = "Image";
    private static final String VAR_BMP_HEIGHT = "bmp_height";
    private static final String VAR_BMP_WIDTH = "bmp_width";
    /**
     * This array runs parallel to mModes: getPorterDuffMode matches a name at index i and returns
     * mModes[i]. Both arrays hold 16 entries in the same order and must stay aligned.
     */
    private static final String[] mModeStrs = {"Clear", "Src", "Dst", "SrcOver", "DstOver", "SrcIn", "DstIn", "SrcOut", "DstOut", "SrcATop", "DstATop", "Xor", "Darken", "Lighten", "Multiply", "Screen"};
    /**
     * The array is static, so every instance shares the same Xfermode objects. Index 6 (DST_IN) is
     * the fallback when no name matches.
     */
    private static final Xfermode[] mModes = {new PorterDuffXfermode(PorterDuff.Mode.CLEAR), new PorterDuffXfermode(PorterDuff.Mode.SRC), new PorterDuffXfermode(PorterDuff.Mode.DST), new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER), new PorterDuffXfermode(PorterDuff.Mode.DST_OVER), new PorterDuffXfermode(PorterDuff.Mode.SRC_IN), new PorterDuffXfermode(PorterDuff.Mode.DST_IN), new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT), new PorterDuffXfermode(PorterDuff.Mode.DST_OUT), new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP), new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP), new PorterDuffXfermode(PorterDuff.Mode.XOR), new PorterDuffXfermode(PorterDuff.Mode.DARKEN), new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN), new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY), new PorterDuffXfermode(PorterDuff.Mode.SCREEN)};
    /**
     * This is the animation's size from the last updateBitmap. A negative value makes mWidth or
     * mHeight fall back to the bitmap size, and a zero in either side makes updateGifScale use a
     * scale of 1.
     */
    protected float mAniHeight;
    protected float mAniWidth;
    /**
     * Holds a bitmap injected through setBitmap, which getBitmap returns ahead of the loader. init
     * and onRenderThreadStoped clear it.
     */
    protected Bitmap mBitmap;
    protected ImageLoader mBitmapProvider;
    /**
     * Set from blurMaskGradient in load. It stays null unless the attribute holds at least two
     * '|'-separated colors.
     */
    protected int[] mBlurMaskColors;
    /**
     * Parsed from the blur attribute. getBlurredBitmap returns null while this is zero or
     * negative.
     */
    protected int mBlurRadius;
    /**
     * The pixel size of mCurrentBitmap at the last updateBitmap. The centerCrop branches use it to
     * keep the bitmap's aspect ratio.
     */
    protected float mBmpHeight;
    protected float mBmpWidth;
    /**
     * Draws into mMaskBuffer and is recreated together with it whenever the buffer is replaced.
     */
    protected Canvas mBufferCanvas;
    /**
     * Parsed from coverGradient; getBlurredBitmap paints this gradient over its result.
     */
    protected int[] mCoverColors;
    /**
     * The GIF position in milliseconds, kept in [0, duration) by updateAnimationTime.
     * mLastAnimationTime holds the previous value, so a drop below it marks a wrap to the start.
     */
    private int mCurrentAnimationTime;
    /**
     * The bitmap the draw paths use. updateBitmap sets it; onVisibilityChange(false),
     * releaseRunState and onRenderThreadStoped drop it, and drawImage reloads it synchronously in
     * widget roots when it is null.
     */
    protected Bitmap mCurrentBitmap;
    protected float mHeight;
    /**
     * A random id created lazily by getKey and used as this widget's mask-buffer key.
     */
    private String mKey;
    private int mLastAnimationTime;
    protected Bitmap mMaskBuffer;
    protected ArrayList<ImageMask> mMasks;
    /**
     * The pause-adjusted uptime at which the current GIF pass began. Zero means not started;
     * playGif writes zero to force a restart.
     */
    private long mMovieStart;
    /**
     * The uptime recorded by onSleep; 0 means no sleep is pending.
     */
    private long mPauseTime;
    /**
     * Reused by renderWithMask across masks and frames so no holder is allocated per draw.
     */
    private RotatePoint mRotateXYpair;
    protected float mWidth;
    protected float mX;
    /**
     * The raw xfermode attribute. When it is non-empty and the parent is layered, drawImage
     * composites through a layer instead of drawing directly.
     */
    private String mXfermode;
    protected float mY;
    private boolean mAntiAlias = true;
    /**
     * A destination rect shared by all draw paths, mask drawing included. Its contents are only
     * meaningful for the draw call that just set them.
     */
    protected Rect mDesRect = new Rect();
    private Movie mMovie;
    /**
     * Carries the porterduffmode from the element, applied in the constructor, and is used only
     * when drawing masks.
     */
    private Paint mMaskPaint = new Paint();
    protected Paint mPaint = new Paint();
    /**
     * Holds an xfermode only during a single layered draw in drawImage.
     */
    protected Paint mXPaint = new Paint();
    /**
     * The static image shown for a widget GIF while playback is not running.
     */
    private Bitmap mFirstFrame;
    private boolean mShouldHide = false;
    private boolean mIsBg = false;
    protected boolean isTimePanel = false;
    boolean isGif = false;
    private boolean mIsLoop = true;
    /**
     * Computed once by updateGifScale; 0 means not yet computed.
     */
    private float mScale = 0.0f;
    /**
     * Computed once by drawFirstFrame from the real display width; 0 means not yet computed.
     */
    float mDensityScale = 0.0f;
    private boolean mGifRunning = false;
    /**
     * The widget GIF pass counter. It starts at 1, drawWidgetGif increments it on each wrap, and
     * playGif resets it.
     */
    private int times = 1;
    /**
     * True only on the call right after updateAnimationTime anchored mMovieStart from zero. The
     * next call then re-anchors the start if more than 300 ms have passed.
     */
    boolean isInitPlayGif = false;
    /**
     * The total time spent asleep, accumulated by onWakeUp and subtracted from uptime so the GIF
     * clock does not advance during sleep. Only hiboardQuit sets it back to 0.
     */
    private long mPauseDuration = 0;
    /**
     * Set from onSleep until onWakeUp or onExpose. While it is set, drawWidgetGif stops advancing
     * the GIF time.
     */
    private boolean onSleep = false;
    /**
     * Source-rect expressions. mSrcRect is created only when all four are non-null, and that
     * switches drawing to the drawBitmap(src, dst) form.
     */
    protected Expression mSrcH;
    protected Expression mSrcW;
    protected Expression mSrcY;
    protected Expression mSrcX;
    private boolean mSupportWidgetBackgroundAlpha;
    /**
     * Holds a 0..255 factor that getAlpha multiplies into the normal alpha. It is only used when
     * mSupportWidgetBackgroundAlpha is set.
     */
    public int mWidgetBackgroundAlpha;
    protected Rect mSrcRect;
    /**
     * 1 means centerCrop; the default 0 stretches the bitmap to mWidth x mHeight.
     */
    protected int mScaleType;
    /**
     * Created only for named widgets; updateBitmap publishes the descaled bitmap size through
     * them.
     */
    private DoubleVariable mBmpSizeWidthVar;
    private DoubleVariable mBmpSizeHeightVar;

    /**
     * load runs first because it builds mMasks, which drawImage reads with no null check, and it
     * sets mIsLoop and the blur settings before anything uses them.
     */
    public ImageWidget(Element element, EngineWidgetRoot engineWidgetRoot) throws WidgetException {
        super(element, engineWidgetRoot);
        load(element);
        this.mMaskPaint.setFilterBitmap(this.mAntiAlias);
        this.mPaint.setFilterBitmap(this.mAntiAlias);
        this.mXPaint.setAntiAlias(true);
        // An absent or unknown porterduffmode falls back to DST_IN. Since masks are drawn over the
        // image, DST_IN keeps the image only where the mask has alpha.
        this.mMaskPaint.setXfermode(getPorterDuffMode(element));
        this.mSrcH = Expression.build(element.getAttribute("srcH"), this.mRoot);
        this.mSrcW = Expression.build(element.getAttribute("srcW"), this.mRoot);
        this.mSrcY = Expression.build(element.getAttribute("srcY"), this.mRoot);
        this.mSrcX = Expression.build(element.getAttribute("srcX"), this.mRoot);
        // Only widget roots with this attribute take part. The factor starts at 255 (no change),
        // and getAlpha later replaces it with the stored value.
        if (this.mRoot.isWidget() && element.hasAttribute("widgetBackgroundAlpha")) {
            this.mSupportWidgetBackgroundAlpha = true;
            this.mWidgetBackgroundAlpha = 255;
        }
        EffectEngineLog.logDebug(TAG, "ImageWidget: mSupportWidgetBackgroundAlpha = " + this.mSupportWidgetBackgroundAlpha + ",  src:" + this.mAni.getSrc());
        // Without all four expressions mSrcRect stays null, and drawing then uses the whole
        // bitmap.
        if (!(this.mSrcX == null || this.mSrcY == null || this.mSrcW == null || this.mSrcH == null)) {
            this.mSrcRect = new Rect();
        }
        String attribute = element.getAttribute("scaleType");
        // Any value other than centerCrop leaves mScaleType at 0.
        if (attribute != null && attribute.equals("centerCrop")) {
            this.mScaleType = 1;
        }
        initBitmapProvider(engineWidgetRoot, element.getAttribute("srcType"));
        // The variables are created only when mHasName is set, which matches the mHasName guard in
        // updateBitmap that writes them.
        if (this.mHasName) {
            this.mBmpSizeWidthVar = new DoubleVariable(this.mName, VAR_BMP_WIDTH, this.mRoot.getVariables());
            this.mBmpSizeHeightVar = new DoubleVariable(this.mName, VAR_BMP_HEIGHT, this.mRoot.getVariables());
        }
        // A GIF is detected only by the .gif suffix of the resolved source. If its Movie fails to
        // load, isGif stays false and the image is treated as a still bitmap.
        String n = this.mAni.resolveSrc(this);
        if (n != null && n.endsWith(".gif")) {
            Movie gifMovie = loadMovie(n);
            this.mMovie = gifMovie;
            if (gifMovie != null) {
                this.isGif = true;
                // The first frame is generated once and kept for widget roots to show while
                // playback is stopped.
                if (this.mFirstFrame == null) {
                    this.mFirstFrame = this.mRoot.getResourceManager().generateGifFirstFrame(this.mAni.getSrc());
                }
            }
        }
    }

    /**
     * Chooses the draw path. A widget GIF shows its first frame unless playback runs, the widget
     * sleeps or no first frame exists. A still image is drawn directly with or without masks, or
     * composited through a layer when the parent is layered and this widget has an xfermode.
     */
    private void drawImage(Canvas canvas) {
        String m = this.mAni.getSrc();
        if (this.isGif) {
            if (this.mRoot.isWidget()) {
                // While asleep, the movie path redraws the frozen frame, and a missing first frame
                // also forces the movie path.
                if (this.mGifRunning || this.onSleep || this.mFirstFrame == null) {
                    drawWidgetGif(canvas, this.mPaint);
                } else {
                    drawFirstFrame(canvas, this.mPaint);
                }
            } else {
                drawGif(canvas, this.mPaint);
            }
        } else {
            this.mBitmapProvider.setPath(m);
            Bitmap bitmap = this.mCurrentBitmap;
            // In a widget root, a missing bitmap triggers an immediate reload with async false
            // before drawing.
            if (bitmap == null && this.mRoot.isWidget()) {
                updateBitmap(false);
            }
            Bitmap bitmap2 = this.mCurrentBitmap;
            if (bitmap2 != null) {
                // A recycled bitmap is replaced from getBitmap(true) for this draw only;
                // mCurrentBitmap itself keeps the old reference.
                if (bitmap2.isRecycled()) {
                    bitmap2 = getBitmap(true);
                }
                if (bitmap2 != null) {
                    this.mRoot.getResourceManager().updateLastVisitTime(m);
                    WidgetGroup widgetGroup = this.mParent;
                    int i = 0;
                    if (widgetGroup == null || !widgetGroup.mLayered || TextUtils.isEmpty(this.mXfermode)) {
                        this.mPaint.setAlpha(getAlpha());
                        int density = canvas.getDensity();
                        // Here i is 0, so density 0 draws the bitmap at its pixel size. The saved
                        // density is restored on both branches below.
                        canvas.setDensity(i);
                        // A zero width or height draws nothing, but the canvas density is still
                        // restored before returning.
                        if (!(this.mWidth == 0.0f || this.mHeight == 0.0f)) {
                            int top = (int) getTop(this.mY, this.mHeight);
                            int left = (int) getLeft(this.mX, this.mWidth);
                            canvas.save();
                            if (this.mMasks.size() == 0) {
                                drawBitmapNoMask(canvas, bitmap2, left, top);
                            } else {
                                drawBitmapWithMask(canvas, bitmap2, left, top);
                            }
                            canvas.restore();
                            canvas.setDensity(density);
                        } else {
                            canvas.setDensity(density);
                            return;
                        }
                    } else if (this.mWidth == 0.0f || this.mHeight == 0.0f) {
                    } else {
                        int density2 = canvas.getDensity();
                        // The layer covers this widget's bounds. Each image widget of the parent
                        // is drawn into it with a null paint, then this widget draws again with
                        // its xfermode, and restoreToCount composites the layer back onto the
                        // canvas.
                        int saveLayer = canvas.saveLayer(getX(), getY(), getX() + getWidth(), getY() + getHeight(), null, Canvas.ALL_SAVE_FLAG);
                        while (i < this.mParent.getImageWidgets().size()) {
                            ((ImageWidget) this.mParent.getImageWidgets().get(i)).drawXfermode(canvas, null);
                            i++;
                        }
                        // The mode is rebuilt from the string on every draw and cleared
                        // afterwards, so mXPaint carries no mode into the next frame.
                        this.mXPaint.setXfermode(new PorterDuffXfermode(EngineUtils.parsePorterDuffMode(this.mXfermode)));
                        drawXfermode(canvas, this.mXPaint);
                        this.mXPaint.setXfermode(null);
                        canvas.restoreToCount(saveLayer);
                        canvas.setDensity(density2);
                    }
                }
            } else {
                EffectEngineLog.logError(TAG, "bitmap is null!");
            }
        }
    }

    /**
     * Draws the stored first frame at (mX, mY), scaled by mScale divided by a display-based
     * factor.
     */
    private void drawFirstFrame(Canvas canvas, Paint paint) {
        // The factor is the real display width divided by 1916 on an unfolded screen and by 1080
        // otherwise. For example, a 2160-pixel width on a non-unfolded screen gives 2.0. It is
        // computed once.
        if (this.mDensityScale == 0.0f) {
            Display defaultDisplay = ((WindowManager) this.mRoot.getContext().getSystemService("window")).getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getRealSize(point);
            int i = point.x;
            if (EngineUtils.isUnfoldedScreen(this.mRoot.getContext().getResources().getConfiguration())) {
                this.mDensityScale = (float) (i / 1916.0d);
            } else {
                this.mDensityScale = (float) (i / 1080.0d);
            }
            EffectEngineLog.logInfo(TAG, "mDensityScale:" + this.mDensityScale);
        }
        int density = canvas.getDensity();
        canvas.save();
        canvas.translate(this.mX, this.mY);
        canvas.setDensity(0);
        float f = this.mScale;
        float f2 = this.mDensityScale;
        // For example, with mScale 4 and mDensityScale 2 the canvas scales by 2 in both
        // directions.
        canvas.scale(f / f2, f / f2);
        canvas.drawBitmap(this.mFirstFrame, 0.0f, 0.0f, paint);
        canvas.restore();
        canvas.setDensity(density);
    }

    /**
     * Returns the cached Movie and queries the resource manager only when none is cached, for
     * example after clearMemory. The path argument matters only on that cache miss.
     */
    private Movie loadMovie(String str) {
        if (this.mMovie == null) {
            this.mMovie = this.mRoot.getResourceManager().getGifMovie(str);
        }
        return this.mMovie;
    }

    /**
     * getElementsByTagName searches the whole subtree, so every Mask element at any depth becomes
     * an ImageMask, in document order. mMasks is non-null once this returns.
     */
    private void loadMasks(Element element) throws WidgetException {
        if (this.mMasks == null) {
            this.mMasks = new ArrayList<>();
        }
        this.mMasks.clear();
        NodeList elementsByTagName = element.getElementsByTagName(MASK_TAG_NAME);
        int length = elementsByTagName.getLength();
        for (int i = 0; i < length; i++) {
            this.mMasks.add(new ImageMask((Element) elementsByTagName.item(i), this.mRoot));
        }
    }

    /**
     * Computes mScale once, using the larger of the two box-to-movie ratios so the movie covers
     * the box. For example, a 300x200 box and a 100x100 movie give ratios 3 and 2, so mScale is 3.
     * In widget roots it is then multiplied by canvas width over container width; the height ratio
     * is only logged.
     */
    private void updateGifScale(Canvas canvas) {
        if (this.mMovie != null && this.mScale == 0.0f) {
            if (this.mAniHeight == 0.0f || this.mAniWidth == 0.0f) {
                this.mScale = 1.0f;
            } else {
                int width = this.mMovie.width();
                int height = this.mMovie.height();
                float f = this.mAniWidth / ((float) width);
                float f2 = this.mAniHeight / ((float) height);
                if (f > f2) {
                    this.mScale = f;
                } else {
                    this.mScale = f2;
                }
            }
            if (this.mRoot.isWidget()) {
                float width2 = (float) ((((double) canvas.getWidth()) * 1.0d) / ((double) this.mRoot.getContainerWidth()));
                float height2 = (float) ((((double) canvas.getHeight()) * 1.0d) / ((double) this.mRoot.getContainerHeight()));
                this.mScale *= width2;
                EffectEngineLog.logInfo(TAG, "mScale:" + this.mScale + ", canvasScaleWidth:" + width2 + ", canvasScaleHeight" + height2);
            }
        }
    }

    // Rotates the point (x, y) around the origin by the angle in radians and stores the result.
    private void rotatePoint(double x, double y, double radians, RotatePoint rotatePoint) {
        // Computes r = |(x, y)| and a = PI - acos(x / r), then stores (x + r·cos(a - radians), y -
        // r·sin(a - radians)). For example, (1, 0) with radians PI/2 gives r = 1, a = PI and a
        // result of (1 + 0, 0 - 1) = (1, -1).
        double sqrt = Math.sqrt((x * x) + (y * y));
        if (sqrt > 0.0d) {
            double acos = Math.PI - Math.acos(x / sqrt);
            rotatePoint.pointY = Double.valueOf(y - (Math.sin(acos - radians) * sqrt));
            rotatePoint.pointX = Double.valueOf((Math.cos(acos - radians) * sqrt) + x);
            return;
        }
        // For the zero vector, both fields receive 0.0 autoboxed as Double, so callers can always
        // unbox them.
        rotatePoint.pointY = rotatePoint.pointX = 0.0d;
    }

    /**
     * Acts only while a widget GIF is running. It releases the "Gif" run state acquired by playGif
     * or onWakeUp, so acquire and release stay paired. It then removes any pending message 997 and
     * posts one 30000 ms later, so at most one is queued.
     */
    private void stopGif() {
        if (this.mRoot.isWidget() && this.isGif && this.mGifRunning) {
            this.mRoot.releaseRunState("Gif");
            this.mGifRunning = false;
            EffectEngineLog.logInfo(TAG, "stopPlayGif");
            this.mHandler.removeMessages(997);
            this.mHandler.sendEmptyMessageDelayed(997, 30000);
        }
    }

    /**
     * Derives the movie position from pause-adjusted uptime modulo the duration. For example, a
     * start of 10000, an adjusted uptime of 12500 and a duration of 1000 give 2500 % 1000 = 500
     * ms.
     */
    private void updateAnimationTime() {
        this.mLastAnimationTime = this.mCurrentAnimationTime;
        long uptimeMillis = SystemClock.uptimeMillis();
        long j = this.mPauseDuration;
        if (j > 0) {
            uptimeMillis -= j;
        }
        // On the call right after the start was anchored, a gap of more than 300 ms moves the
        // start to now, so the position begins near 0 instead of jumping ahead.
        if (this.isInitPlayGif && uptimeMillis - this.mMovieStart > 300) {
            this.mMovieStart = uptimeMillis;
        }
        this.isInitPlayGif = false;
        // A start of 0 means not started, as written by playGif. The start is anchored now and
        // flagged for the check above on the next call.
        if (this.mMovieStart == 0) {
            this.isInitPlayGif = true;
            this.mMovieStart = uptimeMillis;
        }
        int duration = this.mMovie.duration();
        // A zero duration is treated as 1000 ms so the modulo below never divides by zero.
        if (duration == 0) {
            duration = 1000;
        }
        this.mCurrentAnimationTime = (int) ((uptimeMillis - this.mMovieStart) % ((long) duration));
    }

    private void refreshBitmap() {
        updateBitmap(true);
    }

    /**
     * Drops only the GIF Movie; drawWidgetGif reloads it lazily through loadMovie.
     */
    @Override
    public void clearMemory() {
        super.clearMemory();
        if (this.isGif && this.mMovie != null) {
            this.mMovie = null;
            EffectEngineLog.logInfo(TAG, "clear mMovie");
        }
    }

    @Override
    public void doRender(Canvas canvas) {
        try {
            drawImage(canvas);
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "ocurrs error when render , e:" + e.getMessage());
        }
    }

    /**
     * Has three cases. A nine-patch bitmap is stretched into the widget rect. When the animation
     * gave a size or a source rect exists, the bitmap is drawn into mDesRect, adjusted for
     * centerCrop. Otherwise it is drawn at its own pixel size at (left, top).
     */
    public void drawBitmapNoMask(Canvas canvas, Bitmap bitmap, int left, int top) {
        if (bitmap.getNinePatchChunk() != null) {
            NinePatch ninePatch = this.mRoot.getResourceManager().getNinePatch(this.mAni.getSrc());
            if (ninePatch != null) {
                this.mDesRect.set(left, top, (int) (((float) left) + this.mWidth), (int) (((float) top) + this.mHeight));
                ninePatch.draw(canvas, this.mDesRect, this.mPaint);
                return;
            }
            // When the nine-patch lookup fails, nothing is drawn this frame.
            EffectEngineLog.logError(TAG, "getNinePatch fail!");
        } else if (this.mAniWidth > 0.0f || this.mAniHeight > 0.0f || this.mSrcRect != null) {
            // Shrinks one side so the bitmap keeps its aspect ratio, then recomputes the offset
            // for that side. For example, a 100x200 bitmap in a 300x300 box gets width 300 ×
            // (100/200) = 150 and height 300. Because it writes mWidth and mHeight, the change
            // lasts until updateBitmap recomputes them.
            if (this.mScaleType == 1) {
                if (this.mBmpWidth < this.mBmpHeight) {
                    this.mWidth = this.mHeight * (this.mBmpWidth / this.mBmpHeight);
                    left = (int) getLeft(this.mX, this.mWidth);
                } else {
                    this.mHeight = this.mWidth * (this.mBmpHeight / this.mBmpWidth);
                    top = (int) getTop(this.mY, this.mHeight);
                }
            }
            this.mDesRect.set(left, top, (int) (((float) left) + this.mWidth), (int) (((float) top) + this.mHeight));
            if (this.mSrcRect != null) {
                // The source rect is evaluated and scaled on every draw, and srcW and srcH are
                // extents. For example, srcX 10, srcY 20, srcW 50 and srcH 40 at a scale of 1 give
                // Rect(10, 20, 60, 60).
                int srcY = (int) scale(evaluate(this.mSrcY));
                int srcX = (int) scale(evaluate(this.mSrcX));
                this.mSrcRect.set(srcX, srcY, ((int) scale(evaluate(this.mSrcW))) + srcX, ((int) scale(evaluate(this.mSrcH))) + srcY);
            }
            // A null mSrcRect draws the whole bitmap into mDesRect.
            canvas.drawBitmap(bitmap, this.mSrcRect, this.mDesRect, this.mPaint);
        } else {
            canvas.drawBitmap(bitmap, (float) left, (float) top, this.mPaint);
        }
    }

    /**
     * Draws the bitmap into an off-screen buffer at the origin, applies each mask on top with
     * mMaskPaint's mode, then draws the buffer at (left, top) with the widget paint.
     */
    public void drawBitmapWithMask(Canvas canvas, Bitmap bitmap, int left, int top) {
        // The buffer is sized to the larger of the widget's max size and its current size, rounded
        // up.
        int bufferWidth = (int) Math.ceil((double) Math.max(getMaxWidth(), this.mWidth));
        int bufferHeight = (int) Math.ceil((double) Math.max(getMaxHeight(), this.mHeight));
        Bitmap maskBuffer = this.mMaskBuffer;
        // The buffer only grows: it is replaced when missing or too small and is never shrunk.
        // getKey ties it to this widget in the resource manager.
        if (maskBuffer == null || bufferWidth > maskBuffer.getWidth() || bufferHeight > this.mMaskBuffer.getHeight()) {
            this.mMaskBuffer = this.mRoot.getResourceManager().getMaskBufferBitmap(bufferWidth, bufferHeight, getKey());
            this.mMaskBuffer.setDensity(bitmap.getDensity());
            this.mBufferCanvas = new Canvas(this.mMaskBuffer);
        }
        // The buffer is reused across frames, so its old content is cleared first.
        this.mBufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (this.mAniWidth > 0.0f || this.mAniHeight > 0.0f || this.mSrcRect != null) {
            // Unlike the no-mask path, no centerCrop adjustment is made; the bitmap fills the rect
            // at the buffer's origin.
            this.mDesRect.set(0, 0, (int) this.mWidth, (int) this.mHeight);
            if (this.mSrcRect != null) {
                int srcY = (int) scale(evaluate(this.mSrcY));
                int srcX = (int) scale(evaluate(this.mSrcX));
                this.mSrcRect.set(srcX, srcY, ((int) scale(evaluate(this.mSrcW))) + srcX, ((int) scale(evaluate(this.mSrcH))) + srcY);
            }
            this.mBufferCanvas.drawBitmap(bitmap, this.mSrcRect, this.mDesRect, this.mPaint);
        } else {
            // Without a size or source rect, the bitmap is copied at native size with a null
            // paint.
            this.mBufferCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        }
        Iterator<ImageMask> it = this.mMasks.iterator();
        while (it.hasNext()) {
            renderWithMask(this.mBufferCanvas, it.next(), left, top);
        }
        canvas.drawBitmap(this.mMaskBuffer, (float) left, (float) top, this.mPaint);
    }

    /**
     * This is the non-widget GIF path. With loop off, once the position wraps below the previous
     * value, the whole draw is skipped on later frames and nothing is drawn.
     */
    public void drawGif(Canvas canvas, Paint paint) {
        updateGifScale(canvas);
        if (this.mIsLoop || this.mCurrentAnimationTime >= this.mLastAnimationTime) {
            updateAnimationTime();
            this.mMovie.setTime(this.mCurrentAnimationTime);
            canvas.save();
            canvas.translate(this.mX, this.mY);
            float f = this.mScale;
            canvas.scale(f, f);
            this.mMovie.draw(canvas, 0.0f, 0.0f, paint);
            canvas.restore();
        }
    }

    /**
     * This is the widget GIF path with bounded playback. A looped GIF stops once times × duration
     * exceeds 3000 ms, and a non-looped one stops after its first wrap. In both cases the first
     * frame is drawn and stopGif releases the run state.
     */
    public void drawWidgetGif(Canvas canvas, Paint paint) {
        updateGifScale(canvas);
        if (loadMovie(this.mAni.getSrc()) == null) {
            EffectEngineLog.logError(TAG, "mMovie is null!!");
            return;
        }
        if (this.mIsLoop) {
            // times is widened to long before the multiplication. For example, a looped GIF with
            // an 800 ms duration stops when times reaches 4 (3200 > 3000), which is after three
            // wraps.
            if (((long) this.times) * this.mMovie.duration() > 3000) {
                drawFirstFrame(canvas, paint);
                stopGif();
                return;
            }
        } else if (this.times > 1) {
            drawFirstFrame(canvas, paint);
            stopGif();
            return;
        }
        // While asleep the time is not advanced, so the same frame is redrawn.
        if (!this.onSleep) {
            updateAnimationTime();
        }
        this.mMovie.setTime(this.mCurrentAnimationTime);
        canvas.save();
        canvas.translate(this.mX, this.mY);
        float f = this.mScale;
        canvas.scale(f, f);
        this.mMovie.draw(canvas, 0.0f, 0.0f, paint);
        canvas.restore();
        // updateAnimationTime keeps the position modulo the duration, so a drop below the previous
        // value marks one completed pass.
        if (this.mCurrentAnimationTime < this.mLastAnimationTime) {
            this.times++;
        }
    }

    /**
     * drawImage calls this for each image widget of a layered parent with a null paint, then on
     * itself with the xfermode paint. It refreshes first and reads the loader's bitmap directly
     * rather than mCurrentBitmap.
     */
    public void drawXfermode(Canvas canvas, Paint paint) {
        refreshBitmap();
        this.mBitmapProvider.setPath(this.mAni.getSrc());
        Bitmap bitmap2 = this.mBitmapProvider.getBitmap();
        if (bitmap2 != null && this.mWidth != 0.0f && this.mHeight != 0.0f) {
            int top = (int) getTop(this.mY, this.mHeight);
            int left = (int) getLeft(this.mX, this.mWidth);
            if (this.mAniWidth > 0.0f || this.mAniHeight > 0.0f || this.mSrcRect != null) {
                if (this.mScaleType == 1) {
                    if (this.mBmpWidth < this.mBmpHeight) {
                        this.mWidth = this.mHeight * (this.mBmpWidth / this.mBmpHeight);
                        left = (int) getLeft(this.mX, this.mWidth);
                    } else {
                        this.mHeight = this.mWidth * (this.mBmpHeight / this.mBmpWidth);
                        top = (int) getTop(this.mY, this.mHeight);
                    }
                }
                this.mDesRect.set(left, top, (int) (((float) left) + this.mWidth), (int) (((float) top) + this.mHeight));
                if (this.mSrcRect != null) {
                    int srcY = (int) scale(evaluate(this.mSrcY));
                    int srcX = (int) scale(evaluate(this.mSrcX));
                    this.mSrcRect.set(srcX, srcY, ((int) scale(evaluate(this.mSrcW))) + srcX, ((int) scale(evaluate(this.mSrcH))) + srcY);
                }
                canvas.drawBitmap(bitmap2, this.mSrcRect, this.mDesRect, paint);
                return;
            }
            // The density set here is not restored in this method; drawImage restores it after the
            // layer.
            canvas.setDensity(0);
            canvas.drawBitmap(bitmap2, (float) left, (float) top, paint);
        }
    }

    @Override
    public int getAlpha() {
        if (!this.mSupportWidgetBackgroundAlpha) {
            return super.getAlpha();
        }
        String stringFromFile = EngineUtils.getStringFromFile("widget_background_alpha", this.mRoot.getXmlPathHashCode());
        if (!TextUtils.isEmpty(stringFromFile)) {
            this.mWidgetBackgroundAlpha = EngineUtils.parseIntOrDefault(stringFromFile, 255);
        }
        int alpha = super.getAlpha();
        int i = this.mWidgetBackgroundAlpha;
        if (i > 255) {
            this.mWidgetBackgroundAlpha = 255;
        }
        if (i < 0) {
            this.mWidgetBackgroundAlpha = 0;
        }
        return EngineUtils.multiplyAlpha(alpha, this.mWidgetBackgroundAlpha);
    }

    /**
     * Resolves the bitmap in order: the injected mBitmap, then the loader (its sources bitmap when
     * the animation has sources, otherwise the path bitmap loaded sync or async), and finally the
     * previous mCurrentBitmap when the loader returns null.
     */
    public Bitmap getBitmap(boolean async) {
        Bitmap bitmap = this.mBitmap;
        if (bitmap != null) {
            return bitmap;
        }
        ImageLoader imageLoader = this.mBitmapProvider;
        if (imageLoader != null) {
            Bitmap bitmapOrLoad = this.mAni.hasSources() ? imageLoader.getSourcesBitmap() : imageLoader.getBitmapOrLoad(async);
            if (bitmapOrLoad != null) {
                return bitmapOrLoad;
            }
        }
        return this.mCurrentBitmap;
    }

    /**
     * Returns 0 when no bitmap is loaded.
     */
    protected int getBitmapHeight() {
        int i = 0;
        try {
            Bitmap bitmap = this.mCurrentBitmap;
            if (bitmap != null) {
                i = bitmap.getHeight();
            }
        } catch (NullPointerException e) {
            EffectEngineLog.logError(TAG, "getBitmapHeight, null CurrentBitmap");
        }
        return i;
    }

    protected int getBitmapWidth() {
        try {
            Bitmap bitmap = this.mCurrentBitmap;
            if (bitmap != null) {
                return bitmap.getWidth();
            }
            return 0;
        } catch (NullPointerException e) {
            EffectEngineLog.logError(TAG, "getBitmapWidth, null CurrentBitmap");
            return 0;
        }
    }

    protected Bitmap getBlurredBitmap(Bitmap bitmap) {
        return getBlurredBitmap(bitmap, 150);
    }

    /**
     * Returns a copy of the input with a low-resolution version of it stretched over it using
     * filtering, plus the optional alpha and cover gradients. It returns null for a null input, a
     * width of 1 or less, a nine-patch or a blur radius of 0 or less. Here i caps the intermediate
     * size.
     */
    protected Bitmap getBlurredBitmap(Bitmap bitmap, int i) {
        boolean z = true;
        if (bitmap == null || bitmap.getWidth() <= 1 || bitmap.getNinePatchChunk() != null || this.mBlurRadius <= 0) {
            return null;
        }
        Bitmap copy = null;
        try {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float f = (float) bitmapWidth;
            float f2 = (float) bitmapHeight;
            int thirdWidth = (int) (f / 3.0f);
            int height3 = (int) (f2 / 3.0f);
            int width = i;
            // For example, with i = 150: 900x600 has thirds 300x200, which are not below i, so it
            // uses 300x200. 300x200 has thirds 100x66 below i, and the width ratio wins, giving
            // 150x100. 120x80 is entirely below i, so it keeps 120x80.
            if (Math.max(thirdWidth, height3) < i) {
                if (Math.max(bitmapWidth, bitmapHeight) < i) {
                    width = bitmapWidth;
                    height3 = bitmapHeight;
                } else if (thirdWidth > height3) {
                    height3 = (int) ((((float) i) * f2) / f);
                } else if (thirdWidth < height3) {
                    height3 = width;
                    width = (int) ((((float) i) * f) / f2);
                } else {
                    width = thirdWidth;
                }
            } else {
                width = thirdWidth;
            }
            // Scaling is skipped when either dimension already matches the source.
            if (bitmapWidth == width || bitmapHeight == height3) {
                z = false;
            }
            Bitmap bitmap4 = bitmap;
            if (z) {
                bitmap4 = Bitmap.createScaledBitmap(bitmap, width, height3, false);
            }
            Bitmap scaledCopy = bitmap4.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap createBitmap = Bitmap.createBitmap(width, height3, Bitmap.Config.ARGB_8888);
            // The scaled copy over opaque black. The optional blurMaskColors gradient, drawn with
            // DST_IN, then shapes its alpha from top to bottom.
            createBitmap.eraseColor(-16777216);
            if (z) {
                // Only the intermediate scaled bitmap is recycled, never the caller's input.
                bitmap4.recycle();
            }
            Canvas canvas = new Canvas(createBitmap);
            canvas.drawBitmap(scaledCopy, 0.0f, 0.0f, null);
            if (this.mBlurMaskColors != null) {
                Paint paint = new Paint(3);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // The gradient runs from (0, 0) to (1, height) with evenly spaced colors, so it
                // varies top to bottom.
                paint.setShader(new LinearGradient(0.0f, 0.0f, 1.0f, (float) height3, this.mBlurMaskColors, (float[]) null, Shader.TileMode.CLAMP));
                canvas.drawRect(new Rect(0, 0, width, height3), paint);
            }
            // The output starts as a fresh mutable copy of the original, and the small bitmap is
            // stretched over its full area with Paint flags 3 (anti-alias and filter).
            copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            canvas.setBitmap(copy);
            Paint paint2 = new Paint(3);
            canvas.drawBitmap(createBitmap, null, new RectF(0.0f, 0.0f, f, f2), paint2);
            if (this.mCoverColors != null) {
                paint2.setShader(new LinearGradient(0.0f, 0.0f, 1.0f, f2, this.mCoverColors, null, Shader.TileMode.CLAMP));
                canvas.drawRect(new Rect(0, 0, bitmapWidth, bitmapHeight), paint2);
            }
            return copy;
        } catch (OutOfMemoryError e) {
            return copy;
        } catch (Exception e2) {
            EffectEngineLog.logError(TAG, "getBlurredBitmap fail " + e2.toString());
            return copy;
        }
    }

    @Override
    public float getHeight() {
        return this.mHeight;
    }

    /**
     * The UUID is created on first use and stays stable for the instance's lifetime.
     */
    protected String getKey() {
        if (this.mKey == null) {
            this.mKey = UUID.randomUUID().toString();
        }
        return this.mKey;
    }

    /**
     * The match is exact and case-sensitive. A null element or an unmatched name returns DST_IN.
     */
    public Xfermode getPorterDuffMode(Element element) {
        if (element != null) {
            String attribute = element.getAttribute("porterduffmode");
            for (int i = 0; i < mModeStrs.length; i++) {
                if (TextUtils.equals(attribute, mModeStrs[i])) {
                    return mModes[i];
                }
            }
        }
        return mModes[6];
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public float getWidth() {
        return this.mWidth;
    }

    @Override
    public float getX() {
        return this.mX;
    }

    @Override
    public float getY() {
        return this.mY;
    }

    public String getmXfermode() {
        return this.mXfermode;
    }

    /**
     * Clears the pause bookkeeping and the running flag for widget GIFs. It is the only place
     * mPauseDuration returns to 0.
     */
    @Override
    public void hiboardQuit() {
        if (this.mRoot.isWidget() && this.isGif) {
            this.mPauseTime = 0;
            this.mPauseDuration = 0;
            this.onSleep = false;
            this.mGifRunning = false;
            EffectEngineLog.logInfo(TAG, "imageWidget hiboardQuit");
        }
    }

    @Override
    public void init() {
        super.init();
        this.mBitmap = null;
        this.mMaskBuffer = null;
        ArrayList<ImageMask> arrayList = this.mMasks;
        if (arrayList != null) {
            Iterator<ImageMask> it = arrayList.iterator();
            while (it.hasNext()) {
                it.next().init();
            }
        }
        ImageLoader imageLoader = this.mBitmapProvider;
        if (imageLoader != null) {
            imageLoader.setPath(this.mAni.getSrc());
        }
        if (isVisible()) {
            refreshBitmap();
        }
    }

    /**
     * This is called from the constructor, so an override in a subclass runs before that
     * subclass's own field initializers.
     */
    protected void initBitmapProvider(EngineWidgetRoot engineWidgetRoot, String str) {
        this.mBitmapProvider = ImageLoader.create(engineWidgetRoot, str, 0);
    }

    /**
     * updateBitmap sets this flag when the image spans the full screen width and at least half its
     * height. Nothing resets it to false.
     */
    public boolean isBgImg() {
        return this.mIsBg;
    }

    @Override
    public boolean isVisible() {
        return super.isVisible() && !this.mShouldHide;
    }

    /**
     * Boolean.parseBoolean is true only for "true", ignoring case, so an absent loop attribute
     * turns looping off despite the field's default. A non-numeric blur value throws
     * NumberFormatException out of load and the constructor, because it is outside the try block.
     */
    public void load(Element element) throws WidgetException {
        if (element == null) {
            EffectEngineLog.logError(TAG, "null element");
            throw new WidgetException("null element");
        }
        loadMasks(element);
        String attribute = element.getAttribute("blur");
        this.mXfermode = element.getAttribute("xfermode");
        this.mIsLoop = Boolean.parseBoolean(element.getAttribute("loop"));
        if (!TextUtils.isEmpty(attribute)) {
            this.mBlurRadius = Integer.parseInt(attribute);
        }
        try {
            String attribute2 = element.getAttribute("blurMaskGradient");
            if (!TextUtils.isEmpty(attribute2)) {
                // The split uses an escaped '|' because split takes a regular expression. A single
                // color leaves the array null.
                String[] split = attribute2.split("\\|");
                int length = split.length;
                if (split.length >= 2) {
                    this.mBlurMaskColors = new int[length];
                    for (int i = 0; i < length; i++) {
                        this.mBlurMaskColors[i] = Color.parseColor(split[i]);
                    }
                }
            }
            String attribute3 = element.getAttribute("coverGradient");
            if (!TextUtils.isEmpty(attribute3)) {
                String[] split2 = attribute3.split("\\|");
                int length2 = split2.length;
                if (length2 >= 2) {
                    this.mCoverColors = new int[length2];
                    for (int i2 = 0; i2 < length2; i2++) {
                        this.mCoverColors[i2] = Color.parseColor(split2[i2]);
                    }
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "create wallpaper fail! " + e.toString());
        }
    }

    @Override
    public void onExpose() {
        super.onExpose();
        if (this.mRoot.isWidget() && this.isGif) {
            this.onSleep = false;
            this.mPauseTime = 0;
        }
    }

    @Override
    public void onRenderThreadStoped() {
        super.onRenderThreadStoped();
        ImageLoader imageLoader = this.mBitmapProvider;
        if (imageLoader != null) {
            imageLoader.clearBitmap();
        }
        this.mBitmap = null;
        this.mCurrentBitmap = null;
        this.mMaskBuffer = null;
    }

    @Override
    public void onSleep() {
        super.onSleep();
        if (this.mRoot.isWidget() && this.isGif) {
            EffectEngineLog.logInfo(TAG, "imageWidget onSleep");
            this.onSleep = true;
            this.mPauseTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    protected void onVisibilityChange(boolean visible) {
        super.onVisibilityChange(visible);
        if (visible) {
            refreshBitmap();
        } else {
            this.mCurrentBitmap = null;
        }
    }

    @Override
    public void onWakeUp() {
        // Acts only after an onSleep with a recorded time and while playback is not running. For
        // example, sleeping at uptime 50000 and waking at 53000 adds 3000 to mPauseDuration, so
        // GIF time resumes where it froze.
        super.onWakeUp();
        if (this.mRoot.isWidget() && this.isGif && this.mPauseTime > 0 && this.onSleep && !this.mGifRunning) {
            EffectEngineLog.logInfo(TAG, "imageWidget onSleep");
            this.onSleep = false;
            this.mPauseDuration += SystemClock.uptimeMillis() - this.mPauseTime;
            this.mPauseTime = 0;
            EffectEngineLog.logInfo(TAG, "onWakeUp! mPauseDuration is " + this.mPauseDuration);
            this.mRoot.acquireRunState("Gif");
            this.mGifRunning = true;
        }
    }

    @Override
    public void pause() {
        super.pause();
        ArrayList<ImageMask> arrayList = this.mMasks;
        if (arrayList != null) {
            Iterator<ImageMask> it = arrayList.iterator();
            while (it.hasNext()) {
                it.next().pause();
            }
        }
        stopGif();
    }

    /**
     * Restarts widget GIF playback from position 0 with the pass counter reset. It refuses while
     * already running so the "Gif" run state is not acquired twice.
     */
    public void playGif() {
        if (this.mRoot.isWidget() && this.isGif && this.mAni.getSrc().endsWith(".gif")) {
            if (this.mGifRunning) {
                EffectEngineLog.logWarning(TAG, "gif is running!");
                return;
            }
            this.mMovieStart = 0;
            this.mCurrentAnimationTime = 0;
            this.mLastAnimationTime = 0;
            this.mRoot.acquireRunState("Gif");
            this.mGifRunning = true;
            this.times = 1;
        }
    }

    /**
     * Requests an asynchronous load for each listed image and discards the returned bitmaps. Any
     * exception, including a null list, is logged.
     */
    public void preloadImage(String str) {
        try {
            List<String> funWidgetImages = this.mRoot.getResourceManager().getResourceLoader().getFunWidgetImages(str);
            if (!funWidgetImages.isEmpty()) {
                for (int i = 0; i < funWidgetImages.size(); i++) {
                    this.mRoot.getResourceManager().getBitmapAsync(funWidgetImages.get(i), 0);
                }
                return;
            }
            EffectEngineLog.logInfo(TAG, "preloadImage no image");
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "preloadImage error:" + e.getMessage());
        }
    }

    @Override
    public void releaseAnimationState() {
        super.releaseAnimationState();
        if (this.mRoot.isWidget() && this.isGif && this.mAni.getSrc().endsWith(".gif")) {
            playGif();
        }
    }

    @Override
    public void releaseRunState() {
        super.releaseRunState();
        this.mCurrentBitmap = null;
        EffectEngineLog.logInfo(TAG, "releaseRunState mCurrentBitmap");
    }

    /**
     * Draws one mask into the buffer canvas. Mask coordinates are scaled, and for absolute
     * alignment they are made relative to the widget. A mask bitmap that is not loaded yet is
     * skipped this frame, and save/restore keeps the rotation from leaking.
     */
    protected void renderWithMask(Canvas canvas, ImageMask imageMask, int left, int top) {
        canvas.save();
        Bitmap bitmap = this.mRoot.getResourceManager().getBitmapAsync(imageMask.getSrc(), 0);
        if (bitmap != null) {
            double maskY = (double) scale(imageMask.getY());
            double maskX = (double) scale(imageMask.getX());
            float maskRotation = imageMask.getRotation();
            if (imageMask.isAlignAbsolute()) {
                float rotation = getRotation();
                // For an unrotated widget, a mask at scaled (150, 80) over a widget at (100, 50)
                // lands at (50, 30) in the buffer.
                if (rotation == 0.0f) {
                    maskY -= (double) top;
                    maskX -= (double) left;
                } else {
                    // The mask's rotation is made relative to the widget's own rotation, then both
                    // pivots are rotated to find the mask offset in the rotated frame.
                    maskRotation -= rotation;
                    double radians = (rotation * Math.PI) / 180.0d;
                    double pivotY = (double) getPivotY();
                    double pivotX = (double) getPivotX();
                    if (this.mRotateXYpair == null) {
                        this.mRotateXYpair = new RotatePoint();
                    }
                    rotatePoint(pivotX, pivotY, radians, this.mRotateXYpair);
                    if (this.mRotateXYpair.pointX != null && this.mRotateXYpair.pointY != null) {
                        double widgetPivotY = ((double) top) + ((Double) this.mRotateXYpair.pointY).doubleValue();
                        double widgetPivotX = ((double) left) + ((Double) this.mRotateXYpair.pointX).doubleValue();
                        rotatePoint((double) imageMask.getPivotX(), (double) imageMask.getPivotY(), (imageMask.getRotation() * Math.PI) / 180.0d, this.mRotateXYpair);
                        double dy = (((double) scale(((Double) this.mRotateXYpair.pointY).doubleValue())) + maskY) - widgetPivotY;
                        double dx = (((double) scale(((Double) this.mRotateXYpair.pointX).doubleValue())) + maskX) - widgetPivotX;
                        double distance = Math.sqrt((dx * dx) + (dy * dy));
                        // The sign of dy selects which half-turn the angle falls in, and the
                        // offset is rebuilt from distance and angle.
                        double asin = Math.asin(dx / distance);
                        double angle = dy > 0.0d ? radians + asin : (radians + Math.PI) - asin;
                        maskY = distance * Math.cos(angle);
                        maskX = distance * Math.sin(angle);
                    }
                }
            }
            // The rotation pivots around the mask's scaled pivot in buffer coordinates.
            canvas.rotate(maskRotation, (float) (((double) scale(imageMask.getPivotX())) + maskX), (float) (((double) scale(imageMask.getPivotY())) + maskY));
            int maskTop = (int) maskY;
            int maskLeft = (int) maskX;
            int round = Math.round(scale(imageMask.getHeight()));
            // A negative width or height falls back to the mask bitmap's own size.
            int maskHeight = round < 0 ? bitmap.getHeight() : round;
            int round2 = Math.round(scale(imageMask.getWidth()));
            int maskWidth = round2 < 0 ? bitmap.getWidth() : round2;
            this.mDesRect.set(maskLeft, maskTop, maskWidth + maskLeft, maskHeight + maskTop);
            this.mMaskPaint.setAlpha(imageMask.getAlpha());
            canvas.drawBitmap(bitmap, null, this.mDesRect, this.mMaskPaint);
        }
        canvas.restore();
    }

    @Override
    public void reset(long time) {
        super.reset(time);
        ArrayList<ImageMask> arrayList = this.mMasks;
        if (arrayList != null) {
            Iterator<ImageMask> it = arrayList.iterator();
            while (it.hasNext()) {
                it.next().reset(time);
            }
        }
        ImageLoader imageLoader = this.mBitmapProvider;
        if (imageLoader != null) {
            imageLoader.onPathChanged();
        }
    }

    @Override
    public void resume() {
        super.resume();
        ArrayList<ImageMask> arrayList = this.mMasks;
        if (arrayList != null) {
            Iterator<ImageMask> it = arrayList.iterator();
            while (it.hasNext()) {
                it.next().resume();
            }
        }
    }

    /**
     * Refreshes only when a different bitmap is passed. Passing null clears the injection, and the
     * loader is used again.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != this.mBitmap) {
            this.mBitmap = bitmap;
            refreshBitmap();
        }
    }

    /**
     * Overwritten by the next updateBitmap.
     */
    public void setHeight(float f) {
        this.mHeight = f;
    }

    @Override
    public void setShouldHide(boolean hide) {
        // The local flag makes isVisible return false even when the superclass considers the
        // widget visible.
        super.setShouldHide(hide);
        this.mShouldHide = hide;
    }

    public void setWidth(float f) {
        this.mWidth = f;
    }

    @Override
    public void tick(long time) {
        super.tick(time);
        try {
            if (isVisible()) {
                ArrayList<ImageMask> arrayList = this.mMasks;
                if (arrayList != null) {
                    Iterator<ImageMask> it = arrayList.iterator();
                    while (it.hasNext()) {
                        it.next().tick(time);
                    }
                }
                refreshBitmap();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "tick exception: " + e.getMessage());
        }
    }

    /**
     * Pulls the current bitmap and copies geometry from the animation. Each size comes from the
     * animation unless that size is negative, in which case the bitmap size is used; time panels
     * always use the bitmap size. For example, an animation width of -1 with a 320-pixel bitmap
     * gives an mWidth of 320.
     */
    public void updateBitmap(boolean async) {
        ImageLoader imageLoader = this.mBitmapProvider;
        if (imageLoader != null) {
            imageLoader.setPath(this.mAni.getSrc());
        }
        this.mCurrentBitmap = getBitmap(async);
        if (this.mHasName) {
            this.mBmpSizeHeightVar.setValue(descale(getBitmapHeight()));
            this.mBmpSizeWidthVar.setValue(descale(getBitmapWidth()));
        }
        this.mAniHeight = super.getHeight();
        float bitmapHeight = (float) getBitmapHeight();
        this.mBmpHeight = bitmapHeight;
        float f = bitmapHeight;
        if (!this.isTimePanel) {
            float f2 = this.mAniHeight;
            f = f2 >= 0.0f ? f2 : bitmapHeight;
        }
        this.mHeight = f;
        this.mAniWidth = super.getWidth();
        float bitmapWidth = (float) getBitmapWidth();
        this.mBmpWidth = bitmapWidth;
        float f3 = bitmapWidth;
        if (!this.isTimePanel) {
            float f4 = this.mAniWidth;
            f3 = f4 >= 0.0f ? f4 : bitmapWidth;
        }
        this.mWidth = f3;
        this.mY = super.getY();
        this.mX = super.getX();
        // For example, on a 1080x2400 screen, a 1080x1200 image counts as a background.
        if (this.mWidth >= ((float) this.mRoot.getScreenWidth()) && this.mHeight >= ((float) (this.mRoot.getScreenHeight() / 2))) {
            this.mIsBg = true;
        }
        // The resolved size is written back into mAni.
        this.mAni.setHeight(this.mHeight);
        this.mAni.setWidth(this.mWidth);
    }
}
