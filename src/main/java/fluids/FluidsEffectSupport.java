/*
 * Drives a lock-screen liquid simulation. Loading parses a FluidsView element into a LiquidParam,
 * creates a GL texture view whose callbacks own an offscreen renderer, and wires an
 * accelerometer-based gravity controller. The LiquidParam object is the shared state: parsing
 * fills it, the gravity listener and the public addWater, deleteWater and changeColor calls change
 * it, and a 25 ms timer task pushes it to the renderer and asks the view to redraw. Visibility and
 * lifecycle callbacks set needShow, start or stop rendering, and swap between the GL view and the
 * background widget. The water ratio and a changed color are persisted per layout path and
 * restored when rendering starts.
 */
package fluids;

import util.ColorSpec;
import util.EffectEngineLog;
import util.EngineUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vivo.effectengine.AlbumLockWallpaperManager;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.resourceloader.ResourceManager;
import com.vivo.effectengine.resourceloader.ThemeHelper;
import com.vivo.effectengine.view.BaseViewSupport;
import com.vivo.videoshortprocess.ImageProcessRenderEngine;
import com.vivo.videoshortprocess.LockScreenGLTextureView;
import com.vivo.videoshortprocess.videoprocess.EffectOffscreen;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 * load fluids view
 */
public class FluidsEffectSupport extends BaseViewSupport {

    private static final String TAG = "FluidsEffectSupport";

    /**
     * Copied into liquidParam.effectTime during parsing.
     */
    private static final long EFFECT_TIME = 9500L;

    private static final String FLUIDS = "fluids";

    /**
     * Copied into liquidParam.updateRate; 40 per second also matches the 25 ms timer period.
     */
    private static final int FPS_WHEN_RENDER = 40;

    /**
     * Sentinel -1: as waterRatio it means no ratio has been restored or adopted yet, and as the
     * default of a persisted lookup it means nothing valid is stored.
     */
    private static final float FLOAT_NEGATIVE_DEFAULT = -1.0F;

    /**
     * Shared default of 0.1 for the viscosity and for the add-water circle radius.
     */
    private static final float FLOAT_POSITIVE_DF = 0.1F;

    /**
     * Default y position of the add-water circle when CircleShape has no yPosition attribute.
     */
    private static final float FLOAT_START_Y = 1.5F;

    /**
     * Default waterAlphaThreshold when the attribute yields no expression.
     */
    private static final float FLOAT_THRESHOLD = 0.70f;

    private static final float FLOAT_WATER_ALPHA = 1.0f;

    /**
     * Persistence key for the water ratio, stored per layout under getXmlPathHashCode.
     */
    private static final String KEY_VIS = "fluids_ratio";

    /**
     * Persistence key for a color set through changeColor, read back by restoreRatio.
     */
    private static final String KEY_COLOR = "fluids_color";

    private static final float GRAVITY_RATIO_DEFAULT = 1.0F;

    private static final String START_X = "xPosition";

    private static final String START_Y = "yPosition";

    private static final String START_R = "radius";

    private static final String TAG_ELEMENT_SHAPE = "FluidsZone";

    private static final String VERTEX_COORDINATES = "vertexCoordinates";

    private static final String MATRIX_WATER_ALPHA = "waterAlpha";

    private static final String MATRIX_WATER_ALPHA_THRESHOLD = "waterAlphaThreshold";

    /**
     * Timer period in milliseconds between pushes of the parameters to the renderer.
     */
    private static final int INTERVAL_PERIOD = 25;

    private static final String TAG_OBJECT_ELEMENT = "StationaryObject";

    // effect type passed to the offscreen renderer for the liquid effect
    private static final int LIQUID_EFFECT_TYPE = 40960;

    private EffectOffscreen offscreen;

    private Bitmap bgBitmap;

    private FluidsGLView glView;

    private ImageView imageView;

    /**
     * Guards the ratio check and render call in onDrawFrame; no other code here takes it.
     */
    protected final Object lock = new Object();

    private int screenWidth;

    private int screenHeight;

    /**
     * True while the lock screen should show the effect; the surface callbacks start rendering
     * only when it is set.
     */
    private boolean needShow;

    private ImageProcessRenderEngine.LiquidParam liquidParam;

    private String bgSrc;

    private GravityController gravityController;

    private Timer timer = null;

    private TimerTask timerTask = null;

    /**
     * Before any sensor reading, gravity is (0, -100); parsing scales it by gravityRatio, and each
     * sensor event replaces it with already-scaled values.
     */
    private float gravityX = 0, gravityY = -100;
    private float gravityRatio = GRAVITY_RATIO_DEFAULT;

    private LockScreenGLTextureView.GLTextureViewCallback glCallback;

    private int liquidColor;

    /**
     * Last water ratio adopted or restored; stays -1 until restoreRatio finds a valid stored value
     * or onDrawFrame adopts a different currentWaterRatio.
     */
    private float waterRatio = FLOAT_NEGATIVE_DEFAULT;

    /**
     * Created lazily by initBitmapListener and nulled by onPause and cleanUp, so a later
     * loadBitmap builds a new one.
     */
    private ResourceManager.BitmapListener bitmapListener;

    public FluidsEffectSupport(Context c, EngineWidgetRoot root) {
        super(c, root);
    }

    /**
     * Cancels the task before the timer and nulls both, because a cancelled java.util.Timer or
     * TimerTask cannot be scheduled again; initTimer then builds fresh ones.
     */
    private void cancelTimer() {
        try {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "cancelTimer ", e);
        }
    }

    private void initBitmapListener() {
        if (bitmapListener == null) {
            // Stores the delivered bitmap and posts refreshRunnable on the widget root's handler,
            // removing any pending copy first so several deliveries leave one refresh queued.
            bitmapListener = new ResourceManager.BitmapListener() {
                @Override
                public void completed(Bitmap bitmap) {
                    bgBitmap = bitmap;
                    mEngineWidgetRoot.getHandler().removeCallbacks(refreshRunnable);
                    mEngineWidgetRoot.getHandler().post(refreshRunnable);
                }
            };
        }
    }

    /**
     * Returns the cached bitmap when there is one; otherwise it only starts an asynchronous
     * request and returns null, so bgBitmap stays null until the listener fires. An empty src logs
     * and returns null without making a request.
     */
    private Bitmap loadBitmap(String src) {
        if (bgBitmap != null) {
            return bgBitmap;
        }
        try {
            if (TextUtils.isEmpty(src)) {
                EffectEngineLog.logError(TAG, "getBitmap fail for null src");
                return null;
            }
            initBitmapListener();
            // the bitmap is delivered asynchronously through the listener
            mEngineWidgetRoot.getResourceManager().getBitmapDirect(src, 0, bitmapListener);
        } catch (Exception e) {
            EffectEngineLog.logDebug(TAG, "getBitmapFromPath error: " + e);
        }
        return null;
    }

    /**
     * Accepts only a brace-wrapped, comma-separated list: "{0.1, 0.5,0.9}" becomes [0.1, 0.5,
     * 0.9]. Input missing either brace or any comma yields null, and empty or whitespace-only
     * input logs and yields null.
     */
    private float[] parseCoordinates(String expressionStr) {
        float[] result = null;
        expressionStr = expressionStr.trim();
        if (TextUtils.isEmpty(expressionStr)) {
            EffectEngineLog.logError(TAG, "getCoordinates expression is null!");
            return result;
        }
        if (expressionStr.startsWith("{") && expressionStr.endsWith("}") && expressionStr.contains(",")) {
            expressionStr = expressionStr.substring(1, expressionStr.length() - 1);
            // String.split drops trailing empty strings, so "{1,2,}" yields two values, not three.
            String[] temp = expressionStr.split(",");
            result = new float[temp.length];
            if (temp.length == 0) {
                return null;
            }
            for (int i = 0; i < temp.length; i++) {
                String value = temp[i];
                // A token that is empty before trimming, like the middle of "{1,,2}", leaves 0 at
                // that index; any other token must parse as a float or Float.valueOf throws.
                if (!TextUtils.isEmpty(value)) {
                    result[i] = Float.valueOf(value.trim());
                }
            }
        }
        return result;
    }

    /**
     * Hides the GL view, stops the renderer and the timer, and brings back the background widget;
     * does nothing when no GL view was created.
     */
    private void hideView() {
        try {
            if (glView != null) {
                glView.setVisibility(View.GONE);
                stopRendering();
                mEngineWidgetRoot.showBgWidget();
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "hideView", ex);
        }
    }

    /**
     * Runs on the widget root's handler; skips a missing or recycled bitmap and does nothing
     * before initImageView has built the view.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (imageView != null && bgBitmap != null && !bgBitmap.isRecycled()) {
                imageView.setImageBitmap(bgBitmap);
            }
        }
    };

    /**
     * Builds a full-size, center-cropped background view; if the bitmap arrives later,
     * refreshRunnable fills it in.
     */
    private void initImageView() {
        imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            imageView.setImageBitmap(bgBitmap);
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
            , RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(lp);
    }

    /**
     * Creates the background image and the GL view, and installs callbacks that create the
     * renderer when the surface is created or resized, adopt the ratio and render on each frame,
     * and release the renderer on destruction.
     */
    private void initGLView() {
        try {
            initImageView();
            glView = new FluidsGLView(mContext);
            glCallback = new LockScreenGLTextureView.GLTextureViewCallback() {

                @Override
                public void onCreated() {
                    try {
                        screenWidth = mEngineWidgetRoot.getScreenWidth();
                        screenHeight = mEngineWidgetRoot.getScreenHeight();
                        // The renderer is sized from the widget root's screen size, and rendering
                        // starts only while needShow is set.
                        initScreen(screenWidth, screenHeight);
                        if (needShow) {
                            renderByParam(LIQUID_EFFECT_TYPE, liquidParam);
                        }
                        EffectEngineLog.logInfo(TAG, "GLSurfaceViewCallback " + "onCreated: "
                            + " width:" + screenWidth + " height:" + screenHeight + ", mNeedShow " + needShow);
                    } catch (Exception ex) {
                        EffectEngineLog.logErrorWithThrowable(TAG, "onCreated", ex);
                    }
                }

                @Override
                public void onChanged(int width, int height) {
                    try {
                        if (offscreen != null) {
                            // With an existing renderer and an unchanged size the call is a no-op;
                            // otherwise the renderer is released and rebuilt, since initScreen
                            // only creates one when none exists. Example: onCreated at 1080x2400
                            // followed by onChanged(1080, 2400) returns here.
                            if (screenWidth == width && screenHeight == height) {
                                return;
                            }
                        }
                        screenWidth = width;
                        screenHeight = height;
                        releaseOffscreen();
                        initScreen(screenWidth, screenHeight);
                        if (needShow) {
                            renderByParam(LIQUID_EFFECT_TYPE, liquidParam);
                        }
                        EffectEngineLog.logInfo(TAG, "GLSurfaceViewCallback onChanged: init screen"
                            + " width:" + width + " height:" + height + ", mNeedShow " + needShow);
                    } catch (Exception ex) {
                        EffectEngineLog.logErrorWithThrowable(TAG, "onChanged", ex);
                    }
                }

                @Override
                public void onDrawFrame() {
                    try {
                        synchronized (lock) {
                            if (liquidParam != null) {
                                // A differing currentWaterRatio is always adopted but persisted
                                // only within [0, 1]: 0.35 is saved as "0.35", while -1 is adopted
                                // and not saved.
                                if (waterRatio != liquidParam.currentWaterRatio) {
                                    EffectEngineLog.logInfo(TAG, "draw: waterRatio "
                                        + " mCurrentWaterRatio " + waterRatio + " change to " + "mLiquidParam"
                                        + ".currentWaterRatio " + liquidParam.currentWaterRatio);
                                    waterRatio = liquidParam.currentWaterRatio;
                                    if (isValidRatio(waterRatio)) {
                                        EngineUtils.saveString(KEY_VIS, String.valueOf(waterRatio),
                                            mEngineWidgetRoot.getXmlPathHashCode());
                                    }
                                }
                            }
                            // render(0) is called only while the renderer reports that rendering
                            // has not ended.
                            if (offscreen != null && !offscreen.isRenderEnded()) {
                                offscreen.render(0);
                            }
                        }
                    } catch (Exception ex) {
                        EffectEngineLog.logErrorWithThrowable(TAG, "onDrawFrame", ex);
                    }
                }

                @Override
                public void onDestroyed() {
                    // Dropping the renderer lets the next onCreated build a fresh one through
                    // initScreen.
                    if (offscreen != null) {
                        offscreen.releaseResources();
                        offscreen = null;
                    }
                }
            };
            glView.initWithCallback(mContext, glCallback);
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "initGLView", ex);
        }
    }

    /**
     * Each reading is multiplied by gravityRatio and written into both the fields and liquidParam;
     * the timer task then hands liquidParam to the renderer. Example: with gravityRatio 0.5, a
     * reading of (0, -98) becomes (0, -49).
     */
    private void initSensor(Context c) {
        try {
            gravityController = new GravityController(c);
            gravityController.setListener(new GravityController.GravityListener() {

                @Override
                public void onGravityChanged(float x, float y) {
                    gravityX = x * gravityRatio;
                    gravityY = y * gravityRatio;
                    if (liquidParam != null) {
                        liquidParam.gravityX = gravityX;
                        liquidParam.gravityY = gravityY;
                    }
                }
            });
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "initSensor", ex);
        }
    }

    /**
     * Reuses an existing timer and task; new ones are made only after cancelTimer has nulled them.
     * The task runs on the timer's own thread.
     */
    private synchronized void initTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Reads offscreen and glView into locals once, so a release that nulls the
                    // fields cannot clear them between the null check and the use.
                    EffectOffscreen currentOffscreen = offscreen;
                    FluidsGLView currentView = glView;
                    if (currentOffscreen == null) {
                        return;
                    }
                    if (liquidParam == null || currentView == null) {
                        return;
                    }
                    // Parameters are pushed on every tick, but a redraw is requested only when
                    // needFresh is positive.
                    currentOffscreen.setEffectParam(LIQUID_EFFECT_TYPE, liquidParam);
                    if (liquidParam.needFresh > 0) {
                        currentView.requestRender();
                    }
                }
            };
        }
    }

    /**
     * Inclusive range: 0 and 1 pass, -1 and 1.5 fail.
     */
    private boolean isValidRatio(float ratio) {
        return ratio >= 0 && ratio <= 1.0f;
    }

    /**
     * Fills a fresh LiquidParam from the FluidsView element and its CircleShape, FluidsZone and
     * StationaryObject children, using fixed defaults where an attribute yields no expression.
     * Returns false when FluidsView or CircleShape is missing or anything throws, and then no GL
     * view is built.
     */
    private boolean parseLiquidParam(Element element) {
        try {
            Element fluidsRoot = this.findRootElement(element, "FluidsView");
            if (fluidsRoot == null) {
                EffectEngineLog.logInfo(TAG, "loadFluidsView do not find FluidsTag");
                return false;
            }

            AlbumLockWallpaperManager.getInstance().checkAlbumWallpaper(mEngineWidgetRoot);
            bgSrc = fluidsRoot.getAttribute("bgSrc");
            // Usually null at this point, since loadBitmap only starts an asynchronous load unless
            // a bitmap is already cached.
            bgBitmap = loadBitmap(bgSrc);
            liquidParam = new ImageProcessRenderEngine.LiquidParam();
            Expression exp = Expression.build(fluidsRoot.getAttribute("gravityRatio"), mEngineWidgetRoot);
            // A missing gravityRatio expression gives 1; with a ratio of 2, the default gravity
            // (0, -100) becomes (0, -200).
            gravityRatio = (float) (exp == null ? GRAVITY_RATIO_DEFAULT : exp.evaluate(mEngineWidgetRoot
                .getVariables()));
            liquidParam.gravityX = gravityX * gravityRatio;
            liquidParam.gravityY = gravityY * gravityRatio;

            liquidColor = ColorSpec.parse(fluidsRoot).getColor(mEngineWidgetRoot.getVariables());
            liquidParam.LiquidColor = liquidColor;

            exp = Expression.build(fluidsRoot.getAttribute("viscosity"), mEngineWidgetRoot);
            liquidParam.viscosity = (float) (exp == null ? FLOAT_POSITIVE_DF : exp.evaluate(mEngineWidgetRoot
                .getVariables()));

            exp = Expression.build(fluidsRoot.getAttribute(MATRIX_WATER_ALPHA), mEngineWidgetRoot);
            liquidParam.waterAlpha = (float) (exp == null ? FLOAT_WATER_ALPHA : exp.evaluate(mEngineWidgetRoot
                .getVariables()));

            exp = Expression.build(fluidsRoot.getAttribute(MATRIX_WATER_ALPHA_THRESHOLD), mEngineWidgetRoot);
            liquidParam.waterAlphaThreshold = (float) (exp == null ? FLOAT_THRESHOLD : exp.evaluate(mEngineWidgetRoot
                .getVariables()));

            // A missing CircleShape fails the load even though color, viscosity and alpha were
            // already set above.
            Element circleShapeElement = this.findRootElement(fluidsRoot, "CircleShape");
            if (circleShapeElement == null) {
                EffectEngineLog.logInfo(TAG, "load circleShapeElement do not find circleShapeElement");
                return false;
            }
            // Defaults when attributes are missing: x 0.7, y 1.5, radius 0.1.
            float xPosition = EngineUtils.getFloatAttribute(circleShapeElement, START_X, 0.7F);
            float yPosition = EngineUtils.getFloatAttribute(circleShapeElement, START_Y, FLOAT_START_Y);
            float radius = EngineUtils.getFloatAttribute(circleShapeElement, START_R, FLOAT_POSITIVE_DF);
            liquidParam.addWaterCenterX = xPosition;
            liquidParam.addWaterCenterY = yPosition;
            liquidParam.addWaterRadius = radius;

            // Only logged here: waterRatio stays -1, so restoreRatio applies the stored ratio (with
            // its [0, 1] check) and the stored color when rendering starts.
            float persistValue = EngineUtils.getFloatValue(KEY_VIS, mEngineWidgetRoot.getXmlPathHashCode(),
                FLOAT_NEGATIVE_DEFAULT);
            // On first load waterRatio is still -1, so the renderer sees the sentinel until
            // restoreRatio replaces it.
            liquidParam.currentWaterRatio = waterRatio;
            liquidParam.isAddWater = false;
            liquidParam.isDeleteWater = false;
            liquidParam.updateRate = FPS_WHEN_RENDER;
            liquidParam.effectTime = EFFECT_TIME;
            liquidParam.intensity = 1.0f;

            // Only the first FluidsZone child becomes the container and later ones are ignored;
            // without one, waterContainer is not set here.
            List<Element> shapeElements = EngineUtils.getChildElementsByTag(fluidsRoot, TAG_ELEMENT_SHAPE);
            if (shapeElements != null && shapeElements.size() > 0) {
                Element e = shapeElements.get(0);
                String coordinates = EngineUtils.getStringAttribute(e, VERTEX_COORDINATES);
                float[] waterContainerArray = parseCoordinates(coordinates);
                liquidParam.waterContainer = new ImageProcessRenderEngine.Wall();
                liquidParam.waterContainer.shapeArray = waterContainerArray;
                liquidParam.waterContainer.density = 0.0f;
            }

            // Each StationaryObject becomes a wall in document order, all with density 0.
            List<Element> objectElements = EngineUtils.getChildElementsByTag(fluidsRoot, TAG_OBJECT_ELEMENT);
            if (objectElements != null && objectElements.size() > 0) {
                int size = objectElements.size();
                liquidParam.walls = new ImageProcessRenderEngine.Wall[size];
                for (int i = 0; i < size; i++) {
                    ImageProcessRenderEngine.Wall wall = new ImageProcessRenderEngine.Wall();
                    Element e = objectElements.get(i);
                    String coordinates = EngineUtils.getStringAttribute(e, VERTEX_COORDINATES);
                    wall.shapeArray = parseCoordinates(coordinates);
                    wall.density = 0.0f;
                    liquidParam.walls[i] = wall;
                }
            }

            EffectEngineLog.logInfo(TAG, "parseLiquidParam mLiquidParam.gravityX "
                + liquidParam.gravityX + ", mLiquidParam.gravityY " + liquidParam.gravityY
                + ", waterColor " + liquidParam.LiquidColor + ",mLiquidParam.viscosity " + liquidParam
                .viscosity + ", mLiquidParam.waterAlpha " + liquidParam.waterAlpha + ",mLiquidParam"
                + ".waterAlphaThreshold " + liquidParam.waterAlphaThreshold + ", xPosition "
                + liquidParam.addWaterCenterX + ", yPosition " + liquidParam.addWaterCenterY
                + ", radius " + liquidParam.addWaterRadius + ", persistValue" + persistValue);
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "parseLiquidParam", ex);
            return false;
        }
        return true;
    }

    /**
     * Frees the renderer and nulls the field so initScreen can create a new one; called directly
     * on resize and through the view's event queue from releaseGLView.
     */
    private void releaseOffscreen() {
        try {
            if (offscreen != null) {
                offscreen.releaseResources();
                offscreen = null;
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "releaseResources", ex);
        }
    }

    /**
     * Works only while waterRatio is the -1 sentinel. A stored ratio within [0, 1] replaces it, so
     * a stored 0.4 sets both fields to 0.4, while a missing or out-of-range value keeps -1. The
     * stored color, or the current color when none was saved, then overrides the parsed one. Once
     * a ratio is restored the sentinel is gone and later calls skip this block.
     */
    private void restoreRatio() {
        if (liquidParam != null && FLOAT_NEGATIVE_DEFAULT == waterRatio) {
            float persistValue = EngineUtils.getFloatValue(KEY_VIS, mEngineWidgetRoot.getXmlPathHashCode(),
                FLOAT_NEGATIVE_DEFAULT);
            if (isValidRatio(persistValue) && waterRatio != persistValue) {
                waterRatio = persistValue;
            }
            liquidParam.currentWaterRatio = waterRatio;

            liquidColor = EngineUtils.getIntValue(KEY_COLOR, mEngineWidgetRoot.getXmlPathHashCode(),
                liquidColor);
            liquidParam.LiquidColor = liquidColor;
        }
    }

    /**
     * Schedules the task with a fixed 25 ms delay between runs, starting now. If the same task is
     * already scheduled, Timer.schedule throws IllegalStateException, which is logged here while
     * the existing schedule keeps running.
     */
    private void startTimer() {
        try {
            initTimer();
            if (timer != null && timerTask != null) {
                timer.schedule(timerTask, 0, INTERVAL_PERIOD);
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "startTimer", e);
        }
    }

    /**
     * Shows the GL view, starts rendering and hides the background widget; does nothing before a
     * successful load.
     */
    private void showGLView() {
        try {
            if (glView != null && liquidParam != null) {
                glView.setVisibility(View.VISIBLE);
                renderByParam(LIQUID_EFFECT_TYPE, liquidParam);
                mEngineWidgetRoot.hideBgWidget();
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "showGLView", ex);
        }
    }

    /**
     * A value of exactly -1 for any argument counts as not given and leaves the parameters
     * untouched. Otherwise the circle and the isAddWater flag are set, and the renderer receives
     * them on the timer's next push.
     */
    public void addWater(float x, float y, float radius) {
        String msg;
        if (liquidParam == null || -1.0F == x || -1.0F == y || -1.0F == radius) {
            msg = "addWater param is null or other illegal ,just return";
        } else {
            liquidParam.addWaterCenterX = x;
            liquidParam.addWaterCenterY = y;
            liquidParam.addWaterRadius = radius;
            liquidParam.isAddWater = true;
            msg = "addWater , x " + x + ", y " + y + ", radius " + radius + ", currentRatio "
                + liquidParam.currentWaterRatio;
        }
        EffectEngineLog.logInfo(TAG, msg);
    }

    /**
     * Changes and persists the color only when it differs; restoreRatio later prefers this stored
     * value over the layout's color. The liquidColor field itself is not updated here.
     */
    public void changeColor(int newColor) {
        String msg;
        if (liquidParam == null) {
            msg = "changeColor parm is null, just return";
        } else {
            if (newColor != liquidParam.LiquidColor) {
                liquidParam.LiquidColor = newColor;
                EngineUtils.saveString(KEY_COLOR, String.valueOf(newColor), mEngineWidgetRoot
                    .getXmlPathHashCode());
            }
            msg = "changeColor " + newColor;
        }
        EffectEngineLog.logInfo(TAG, msg);
    }

    /**
     * Reuses addWaterRadius as the removal size and sets isDeleteWater; the position fields keep
     * their last values.
     */
    public void deleteWater(float radius) {
        String msg;
        if (liquidParam == null) {
            msg = "deleteWater param is null ,just return";
        } else {
            liquidParam.addWaterRadius = radius;
            liquidParam.isDeleteWater = true;
            msg = "deleteWater radius " + radius + ", currentRatio " + liquidParam.currentWaterRatio;
        }
        EffectEngineLog.logInfo(TAG, msg);
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public FluidsGLView getGLView() {
        return glView;
    }

    /**
     * Creates and sizes the renderer once. Zero or negative sizes are ignored, and an existing
     * renderer is kept whatever its size, so a resize needs releaseOffscreen first.
     */
    public void initScreen(int width, int height) {
        try {
            if (width <= 0 || height <= 0) {
                return;
            }
            if (offscreen == null) {
                offscreen = new EffectOffscreen(mContext);
                offscreen.init(width, height);
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "initScreen", ex);
        }
    }

    /**
     * The GL view is created only after parsing succeeds, so getGLView returns null after a failed
     * load.
     */
    public boolean loadFluidsView(Element root) {
        if (!parseLiquidParam(root)) {
            EffectEngineLog.logInfo(TAG, "load fluids view fail");
            return false;
        }
        initGLView();
        return true;
    }

    /**
     * Hands releaseOffscreen to glView.queueEvent rather than calling it directly; without a GL
     * view nothing is queued.
     */
    public void releaseGLView() {
        try {
            if (glView != null) {
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        releaseOffscreen();
                        EffectEngineLog.logInfo(TAG, "release");
                    }
                });
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "release", ex);
        }
    }

    /**
     * restoreRatio runs first so the stored ratio and color are in liquidParam before start.
     * Without a renderer neither the timer nor the renderer starts; onCreated or onChanged start
     * them once the surface exists, provided needShow is set.
     */
    public void renderByParam(int type, ImageProcessRenderEngine.LiquidParam param) {
        try {
            EffectEngineLog.logInfo(TAG, "rendByParam mEffectOffscreen "
                + offscreen + ", mCurrentWaterRatio " + waterRatio);
            restoreRatio();
            if (offscreen != null) {
                startTimer();
                offscreen.start(type, param);
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "rendByParam", ex);
        }
    }

    /**
     * Stops the renderer, then cancels the timer even when no renderer exists.
     */
    public void stopRendering() {
        try {
            if (offscreen != null) {
                offscreen.stop();
                EffectEngineLog.logInfo(TAG, "stopRend stop ");
            }
            cancelTimer();
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "stopRend", ex);
        }
    }

    @Override
    public void cleanUp() {
        EffectEngineLog.logInfo(TAG, "cleanUp");
        stopRendering();
        releaseGLView();
        if (glView != null) {
            glView = null;
        }
        bitmapListener = null;
    }

    @Override
    public void load(Element root) {
        if (!loadFluidsView(root)) {
            return;
        }
        initSensor(mContext);
    }

    @Override
    public void onKeyguardVisibilityChanged(boolean visible) {
        EffectEngineLog.logInfo(TAG, "onKeyguardVisibilityChanged " + visible);
        if (!visible) {
            hideView();
            needShow = false;
        } else {
            needShow = true;
            showGLView();
        }
    }

    @Override
    public void onPause() {
        try {
            needShow = false;
            EffectEngineLog.logInfo(TAG, "onPause, mCurrentWaterRatio " + waterRatio);
            hideView();
            releaseGLView();
            if (glView != null) {
                glView.onPause();
            }
            if (gravityController != null) {
                gravityController.unregister();
            }
            if (bitmapListener != null) {
                bitmapListener = null;
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onPause", ex);
        }
    }

    @Override
    public void onReset(boolean includeBg) {
        if (includeBg) {
            stopRendering();
            releaseGLView();
        }
        EffectEngineLog.logInfo(TAG, "onRest : " + includeBg);
    }

    @Override
    public void onResume() {
        try {
            EffectEngineLog.logInfo(TAG, "resume, mCurrentWaterRatio " + waterRatio);
            needShow = true;
            if (glView != null) {
                glView.onResume();
            }
            showGLView();
            if (gravityController != null) {
                gravityController.register();
            }
        } catch (Exception ex) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onResume", ex);
        }
    }

    @Override
    public void onScreenTurnedOff() {
        EffectEngineLog.logInfo(TAG, "onScreenTurnedOff");
        hideView();
        needShow = false;
    }

    @Override
    protected void reportLockScreenType(String name) {
        if (TextUtils.equals(name, "FluidsView")) {
            ThemeHelper.getInstance().updateLockScreenType(FLUIDS);
        }
    }
}
