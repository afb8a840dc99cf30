/*
 * Roots one scripted effect scene, either a full-screen scene or a cell-sized home-screen widget.
 * The resource manager supplies a manifest XML, which is parsed into a WidgetGroup tree, and the
 * scene's state lives in a shared VariableStore that updaters, binders, touch input and edit data
 * all write to. Each tick refreshes those variables and advances animations; the renderer
 * controller then calls doRender to draw the tree. The intended order is construction,
 * loadWidgets, initRoot, then tick and render cycles with pause, resume, sleep and wake, and
 * finally onRenderThreadStoped, which tears everything down. The widget or full-screen choice,
 * made in the constructor, sets the controller type, storage key, scaling, vibration and
 * frame-rate cap.
 */
package com.vivo.effectengine;

import util.EffectEngineLog;
import util.EditConfigManager;
import util.EditModeUtils;
import util.EngineCallbacks;
import util.EngineUtils;
import util.EngineWorkerThreadManager;
import util.EngineWorkerThreadProxy;
import util.DataStore;
import util.DeviceUtils;
import util.GsonUtils;
import util.OsVersionUtils;
import util.RingerModeUtil;
import util.ScreenTimeUtil;

import app.engine.data.DoubleVariable;
import app.engine.data.VariableStore;
import app.updater.AlarmVariableUpdater;
import app.updater.DateTimeVariableUpdater;
import app.updater.DeviceVariableUpdater;
import app.updater.HealthVariableUpdater;
import app.updater.MusicPlayerUpdater;
import app.updater.MusicWidgetUpdater;
import app.updater.StepValueUpdater;
import app.updater.SystemVariableUpdater;
import app.updater.WeatherVariableUpdater;

import binder.VariableBinder;
import binder.VariableBinderManager;

import fluids.FluidsEffectSupport;

import touch.TouchListener;

import widget.command.CommandTrigger;
import widget.command.TriggerGroup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cymerio.secure.screentimeusagestats.TimeStatsHelper;
import com.vivo.effectengine.data.EditableBean;
import com.vivo.effectengine.data.updater.VariableUpdaterManager;
import com.vivo.effectengine.data.updater.music.MusicConnectInstance;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.facade.FtKeyguardFacade;
import com.vivo.effectengine.facade.IEditorCallback;
import com.vivo.effectengine.facade.IEditorResultCallback;
import com.vivo.effectengine.resourceloader.EditConfigResourceLoader;
import com.vivo.effectengine.resourceloader.EditConfigResourceManager;
import com.vivo.effectengine.resourceloader.KeyguardResourceLoader;
import com.vivo.effectengine.resourceloader.LifecycleResourceManager;
import com.vivo.effectengine.resourceloader.ResourceLoader;
import com.vivo.effectengine.resourceloader.ResourceManager;
import com.vivo.effectengine.resourceloader.ThemeHelper;
import com.vivo.effectengine.view.EngineViewManager;
import com.vivo.effectengine.view.FuntouchKeyguardView;
import com.vivo.effectengine.widgets.Animatable;
import com.vivo.effectengine.widgets.BaseWidget;
import com.vivo.effectengine.widgets.ButtonWidget;
import com.vivo.effectengine.widgets.FramerateControllerWidget;
import com.vivo.effectengine.widgets.InputMaskWidget;
import com.vivo.effectengine.widgets.UnlockerWidget;
import com.vivo.effectengine.widgets.VideoWidget;
import com.vivo.effectengine.widgets.WallpaperWidget;
import com.vivo.effectengine.widgets.WidgetException;
import com.vivo.effectengine.widgets.WidgetFactory;
import com.vivo.effectengine.widgets.WidgetGroup;
import com.vivo.effectengine.wrapper.WidgetExtraBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EngineWidgetRoot implements IEditorResultCallback {
    /**
     * Height-to-width ratios for common phone screens: 18/9 = 2.0, 19/9 ≈ 2.111 and 19.3/9 ≈
     * 2.144.
     */
    public static final float SCREEN_TYPE_18_9 = 2.0F;
    public static final float SCREEN_TYPE_19_9 = 2.1111112F;
    public static final float SCREEN_TYPE_193_9 = 2.1444445F;

    /**
     * Not real ratios but marker values that initScreenType stores in mScreenType for tablets, so
     * getManifestRoot can tell the two tablet orientations apart from any phone ratio.
     */
    public static final float SCREEN_TYPE_PAD_LAND = 1000f;
    public static final float SCREEN_TYPE_PAD_PORTRAIT = 2000f;
    private static final String TAG = "EngineWidgetRoot";

    /**
     * Defaults to about 1.778 (16:9). initScreenType may overwrite it with the measured ratio or a
     * tablet marker; it is the key passed to getManifestRoot when choosing a manifest.
     */
    protected float mScreenType = 16f / 9f;

    protected WidgetGroup mWidgetGroup;

    /**
     * Built in loadWidgets from the root element. Until then, any method that reads scale or size
     * through it (doRender, onTouchInner, getScale and the like) must not be called.
     */
    public ScreenAdapter mRootDisplay;

    protected BaseRendererController mController;

    protected VariableUpdaterManager mVariableUpdaterManager;

    protected VariableBinderManager mVariableBinderManager;

    private VariableStore mVariables;

    private Handler mHandler;
    private volatile EngineWorkerThreadProxy mEngineWorkerThreadProxy;
    private Context mContext;
    private EngineViewManager mEngineViewManager;
    public boolean mIsEditMode;

    /**
     * Not read or written anywhere in this class.
     */
    public Map<String, String> mBindPairMap = new HashMap<>();
    public boolean mIsEdited;
    private IEditorCallback mEditorCallback;
    private EditConfigResourceManager mEditConfigResourceManager;
    private EditModeUtils mEditModeConfig;
    private GlobalAnimationControl mGlobalAnimationControl; // 动画控制
    private long mCurrentTickTime;

    /**
     * A single shared instance, so removeKeyguardDoneMessage can cancel every pending post made by
     * onCommand or unlocked with one removeCallbacks call.
     */
    Runnable mKeyguardDoneRunnable = new Runnable() {
        @Override
        public void run() {
            keyguardDone();
        }
    };
    private Context mViewContext;
    private WidgetFactory mFactory;
    private TriggerGroup mExternalCommandManager;
    public boolean saveRealWidth;
    private DoubleVariable mTouchY;
    private DoubleVariable mTouchX;
    private DoubleVariable mTouchBeginTime;
    private DoubleVariable mTouchBeginY;
    private DoubleVariable mTouchBeginX;
    /**
     * Backing variable named intercept_sys_touch. Scene scripts can set it, and tick copies it
     * into the boolean below, so a positive value asks the host view not to intercept touches.
     */
    private DoubleVariable mNeedDisallowInterceptTouchEventVar; // 是否拦截下拉下滑操作
    private boolean mNeedDisallowInterceptTouchEvent; // 是否拦截下拉下滑操作

    private DoubleVariable mCurrentPageId;
    private DoubleVariable mEditMode;

    private WallpaperWidget mWallpaperScreenWidget;
    private BaseKeyguardFacade mKeyguardFacade = null;
    private ResourceManager mResourceManager;
    private ArrayList<CommandTrigger> mTriggers = new ArrayList<CommandTrigger>();
    private HashMap<String, String> mLaunageStrings = new HashMap<String, String>();

    private boolean mShouldVibrate = true;
    private PathUtilParser mPathUtilManager;
    private String mXmlPath;
    private String mHashCodeKey;

    /**
     * Widget constructor. The delegated constructor runs init first and only afterwards are
     * widgetId and mHashCodeKey set, so nothing in init may depend on getXmlPathHashCode. The key
     * has the form xmlPath/widgetId, which lets two widgets built from the same XML keep separate
     * stored data.
     */
    public EngineWidgetRoot(Context context, String xmlPath, BaseKeyguardFacade keyguardFacade, boolean isPadPortrait, boolean isPadLandRoot, int widthCellNum, int heightCellNum, String widgetId){
        this(context, xmlPath, isPadPortrait, isPadLandRoot, widthCellNum, heightCellNum);
        this.widgetId = widgetId;
        this.mXmlPath = xmlPath;
        this.mHashCodeKey = this.mXmlPath + File.separator + this.widgetId;
        this.mKeyguardFacade = keyguardFacade;
    }

    public EngineWidgetRoot(Context context, String xmlPath, BaseKeyguardFacade keyguardFacade,  boolean isPadPortrait, boolean isPadLandRoot,
                            String widgetId) {
        // Passing Integer.MAX_VALUE for both cell counts is the marker that sends the delegated
        // constructor down its full-screen branch, which sizes the container to the real display.
        this(context, xmlPath, isPadPortrait, isPadLandRoot, Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.widgetId = widgetId;
        this.mXmlPath = xmlPath;
        this.mHashCodeKey = this.mXmlPath + File.separator + this.widgetId;
        this.mKeyguardFacade = keyguardFacade;
    }

    public EngineWidgetRoot(Context context, String xmlPath, FtKeyguardFacade keyguardFacade, boolean isPadPortrait, boolean isPadLandRoot, Bundle configBundle){
        // The delegated constructor never sets isWidget, so this root always runs in full-screen
        // mode and its storage key is the plain hash of xmlPath.
        this(context, xmlPath, isPadPortrait, isPadLandRoot, configBundle);
        mKeyguardFacade = keyguardFacade;
    }


    /**
     * Converts dp to pixels and rounds half up. For example, 10.3 dp at density 3.0 gives 30.9 +
     * 0.5 = 31.4, which truncates to 31.
     */
    private static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

   /**
    * The sizing branch has to run before init, because init creates the renderer controller based
    * on isWidget. If only one cell count is MAX_VALUE, the widget branch still runs, and a count
    * outside 1 to 4 gives a container size of 0.
    */
   public EngineWidgetRoot(Context context, String xmlPath, boolean isPadPortrait, boolean isPadLandRoot, int widthCellNum, int heightCellNum) {
        mXmlPath = xmlPath;
        EffectEngineLog.logInfo(TAG, "id fold screen:" + mIsFoldScreen);
        mWidgetWidthCellNum = widthCellNum;
        mWidgetHeightCellNum = heightCellNum;
        mViewContext = context;
       if (widthCellNum != Integer.MAX_VALUE && heightCellNum != Integer.MAX_VALUE) {
           isWidget = true;
           mContainerWidth = getPxByCell(context, widthCellNum);
           mContainerHeight = getPxByCell(context, heightCellNum);
       } else {
           Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
           Point point = new Point();
           display.getRealSize(point);
           isWidget = false;
           mContainerWidth = point.x;
           mContainerHeight = point.y;
       }
        EffectEngineLog.logInfo(TAG, "mContainerWidth = " + mContainerWidth + ", mContainerHeight = " + mContainerHeight);
        if (!DeviceUtils.isTablet()) {
            Configuration configuration = mViewContext.getResources().getConfiguration();
            //桌面小部件非折叠屏
            mIsFoldScreen = EngineUtils.isUnfoldedScreen(configuration) && !isWidget();
        }
        // isWidget() is already known when the fold check runs, so a widget never counts as being
        // on an unfolded screen. Tablets skip the check and keep mIsFoldScreen false.
        ResourceLoader resourceLoader = createResourceLoader(xmlPath);
        init(context, resourceLoader, isPadPortrait, isPadLandRoot);
    }

    public EngineWidgetRoot(Context context, String xmlPath, boolean isPadPortrait, boolean isPadLandRoot,
                            Bundle configBundle) {
        mXmlPath = xmlPath;
        if (!DeviceUtils.isTablet()) {
            //桌面小部件非折叠屏
            mIsFoldScreen = EngineUtils.isUnfoldedScreen(context.getResources().getConfiguration()) && !isWidget();

        }
        EffectEngineLog.logInfo(TAG, "id fold screen:" + mIsFoldScreen);
        initConfigBundle(configBundle);
        ResourceLoader resourceLoader = createResourceLoader(xmlPath);
        init(context, resourceLoader, isPadPortrait, isPadLandRoot);
        // mEditMode and mCurrentPageId are created inside init, so these writes must come after
        // it. Scene scripts see edit_mode as 1.0 or 0.0 and start on page 0.
        mEditMode.setValue(mIsEditMode ? 1.0 : 0.0);
        if (mIsEditMode) {
            // When entering edit mode, the current edit config is backed up under the formatted
            // key before clearEditConfig runs below.
            EditConfigManager.INSTANCE.backupEditConfig(getFormattedXmlPathHashCode());
        }
        mCurrentPageId.setValue(0.0);
        mEditConfigResourceManager = new EditConfigResourceManager(this, new EditConfigResourceLoader(this, getFormattedXmlPathHashCode()));
        mEditModeConfig = new EditModeUtils(this);
        mEditModeConfig.clearEditConfig(getFormattedXmlPathHashCode());
        // The file's modification time is recorded so that later change checks have a starting
        // point. A missing path or any other exception is swallowed and the time is simply left
        // unset.
        try {
            mEditModeConfig.setLastModifiedTime(new File(EditModeUtils.PathHelper.getConfigFilePath(getFormattedXmlPathHashCode())).lastModified());
        } catch (Exception e) {

        }
    }

    /**
     * Maps a widget cell count to its pixel size. Each extra cell adds 82 dp (62, 144, 226, 308).
     * For example, 2 cells at density 2.75 gives 144 × 2.75 + 0.5 = 396.5, which truncates to 396
     * px. Any other count is logged and gives 0.
     */
    private int getPxByCell(Context context, int cell) {
        EffectEngineLog.logDebug(TAG, "cell:" + cell);
        switch (cell) {
            case 1:
               return dp2px(context, 62);
            case 2:
               return dp2px(context, 144);
            case 3:
               return dp2px(context, 226);
            case 4:
               return dp2px(context, 308);
            default:
               EffectEngineLog.logError(TAG, "error cell!!!");
               return 0;
        }
    }

    /**
     * Setup order matters. mFramerateManager must exist before initRendererController, because the
     * controller is built around it. mVariables must exist before the DoubleVariables that
     * register into it. When no engine context could be created, screen type, vibrator and ringer
     * helper are all skipped and mScreenType stays at its default.
     */
    private void init(Context context, ResourceLoader resourceLoader, boolean isPadPortrait, boolean isPadLandRoot){
       mContext = createEngineContext(context);
       // The loader is given the locale of the caller's context, not the engine context.
       resourceLoader.setLocal(context.getResources().getConfiguration().locale);
       mGlobalAnimationControl = new GlobalAnimationControl();
        mResourceManager = new LifecycleResourceManager(this,
                resourceLoader,
                300000L,
                300000L);
       mHandler = new Handler(Looper.getMainLooper());
       mVariables = new VariableStore();
       mFactory = createScreenWidgetFactory();
       mFramerateManager = new FramerateManager();
       initRendererController();
       mVariableUpdaterManager = new VariableUpdaterManager(this);
       mTouchY = new DoubleVariable("touch_y",mVariables);
       mTouchX = new DoubleVariable("touch_x",mVariables);
       mTouchBeginTime = new DoubleVariable("touch_begin_time",mVariables);
       mTouchBeginY = new DoubleVariable("touch_begin_y",mVariables);
       mTouchBeginX = new DoubleVariable("touch_begin_x",mVariables);
       mNeedDisallowInterceptTouchEventVar = new DoubleVariable("intercept_sys_touch", mVariables);
        mEditMode = new DoubleVariable("edit_mode",mVariables);
        mCurrentPageId = new DoubleVariable("current_pageid",mVariables);
       if (mContext != null) {
           // The landscape flag only matters together with the portrait flag: if isPadPortrait is
           // false, initScreenType gets false for both and uses the measured ratio.
           if (isPadPortrait) {
               initScreenType(mContext, isPadPortrait, isPadLandRoot);
           } else {
               initScreenType(mContext, false, false);
           }
           if (mVibrator == null) {
               mVibrator = (Vibrator) (mContext.getSystemService(Context.VIBRATOR_SERVICE));
           }
           if (mVibrateAndSoundUtil == null) {
               mVibrateAndSoundUtil = new RingerModeUtil(mContext);
           }
       }
       mEngineViewManager = new EngineViewManager(mContext, this);
        mPathUtilManager = new PathUtilParser(this);
    }

    private FramerateManager mFramerateManager;
    private int mWidgetWidthCellNum;
    private int mWidgetHeightCellNum;
    private int mContainerWidth;
    private int mContainerHeight;
    public boolean mIsFoldScreen;

    /**
     * A null bundle, or one without IS_EDITMODE, leaves edit mode off.
     */
    private void initConfigBundle(Bundle bundle) {
        mIsEditMode = false;
        if (bundle == null) {
            return;
        }
        mIsEditMode = bundle.getBoolean("IS_EDITMODE", false);
        EffectEngineLog.logDebug(TAG, "initConfigBundle mIsEditMode:" + mIsEditMode);
    }

    /**
     * The real display size, including system bars, may replace the default ratio. After that, a
     * tablet flag overrides it with a marker constant. If getRealSize throws, the exception is
     * only logged and mScreenType keeps whatever value it had.
     */
    private void initScreenType(Context context, boolean isPadPortrait, boolean isPadLandRoot) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            Point p = new Point(1, 1);
            display.getRealSize(p);
            int realHeight = p.y;
            int realWidth = p.x;
            if (realHeight / realWidth > 1) {
                mScreenType = realHeight * 1.0f / realWidth * 1.0f;
            }
            if (isPadPortrait) {
                if (isPadLandRoot) {
                   mScreenType = SCREEN_TYPE_PAD_LAND;
                } else {
                   mScreenType = SCREEN_TYPE_PAD_PORTRAIT;
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logDebug(TAG, "getRealSize fail!");
        }
    }

    /**
     * Reads the scene's description document. For each of four tags, only the first matching
     * element's text is used. A missing tag leaves its field unchanged. The widgetExtra text is
     * kept both as raw JSON and as a parsed list. Any exception stops the parsing, but fields
     * already read stay set.
     */
    private void setDescriptionMessage(Element descriptionDoc) {
        if(descriptionDoc != null) {
            try {
                NodeList engineVersionNodeList = descriptionDoc.getElementsByTagName("extra_engineVersion");
                NodeList engineVersionNumNodeList = descriptionDoc.getElementsByTagName("edition");
                NodeList widgetExtraList = descriptionDoc.getElementsByTagName("extra_widgetExtra");
                NodeList titleList = descriptionDoc.getElementsByTagName("titles");
                if (titleList != null && titleList.getLength() > 0) {
                    Node engineVersionItem = titleList.item(0);
                    if (engineVersionItem != null) {
                        mWidgetResName = engineVersionItem.getTextContent();
                    }
                }

                if(engineVersionNodeList != null && engineVersionNodeList.getLength() > 0) {
                    Node engineVersionItem = engineVersionNodeList.item(0);
                    if(engineVersionItem != null) {
                        mWidgetEngineVersion = engineVersionItem.getTextContent();
                    }
                }
                if (engineVersionNumNodeList != null && engineVersionNumNodeList.getLength() > 0) {
                    Node engineVersionNumItem = engineVersionNumNodeList.item(0);
                    if (engineVersionNumItem != null) {
                        mWidgetEngineResourceVersion = engineVersionNumItem.getTextContent();
                    }
                }
                if (widgetExtraList != null && widgetExtraList.getLength() > 0) {
                    Node widgetExtraListItem = widgetExtraList.item(0);
                    if(widgetExtraListItem != null) {
                        this.mWidgetExtra = widgetExtraListItem.getTextContent();
                        this.widgetExtraBeanList = GsonUtils.fromJsonList(mWidgetExtra, WidgetExtraBean.class);
                    }
                }
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "setConfigMessage fail!" + e);
            }
        }
    }

    public List<WidgetExtraBean> getWidgetExtraBeanList(){
       return this.widgetExtraBeanList;
    }

    private String widgetId;
    public String getWidgetId(){
        return widgetId;
    }

    /**
     * Acquiring a run state tag keeps the frame rate manager running. The scene is also marked
     * dirty so that the next frame draws even if nothing else changed.
     */
    public void acquireRunState(String stateTag) {
        mFramerateManager.acquireRun(stateTag);
        requestRender();
    }

    public void addClickaleView(TouchListener view) {
        mEngineViewManager.addClickaleView(view);
    }
    /**
     * Updaters that every root gets. Widgets then add alarm, health and music-widget updaters.
     * Full-screen roots add system and music-player updaters, plus a step updater when not in
     * overseas mode.
     */
    protected void addDefaultVariableUpdater() {
        mVariableUpdaterManager.add(new DateTimeVariableUpdater(this));

        mVariableUpdaterManager.add(new DeviceVariableUpdater(this));
        mVariableUpdaterManager.add(new WeatherVariableUpdater(this));
        if (this.isWidget()) {
            mVariableUpdaterManager.add(new AlarmVariableUpdater(this));
            mVariableUpdaterManager.add(new HealthVariableUpdater(this));
            mVariableUpdaterManager.add(new MusicWidgetUpdater(this));
        } else {
            if (!EngineUtils.isOverseas()){
                mVariableUpdaterManager.add(new StepValueUpdater(this));
            }
            mVariableUpdaterManager.add(new SystemVariableUpdater(this));
            mVariableUpdaterManager.add(new MusicPlayerUpdater(this));
        }
    }

    public void addFramerateController(FramerateControllerWidget framerateController) {
        mFramerateManager.addWidget(framerateController);
    }

    public void addOnTouchListener(View.OnTouchListener listener) {
        mTouchListeners.add(listener);
    }

    public void addOtherTimeTicker(Animatable animatable) {
       mOtherTimeTickers.add(animatable);
    }

    /**
     * Ignored once onRenderThreadStoped has set mController to null.
     */
    public void addRenderable(StateInvalidator renderable) {
        if (mController != null) {
            mController.addListener(renderable);
        }
    }

    public void addTrigger(CommandTrigger trigger) {
        mTriggers.add(trigger);
    }
   @Override
   public void callResult(long id, String result, Object[] objs) {
       EffectEngineLog.logDebug(TAG, "callResult: msgId: " + id + " msg: " + result);
       try{
           if (TextUtils.isEmpty(result)) {
               return;
           }
           if (id == 0) {
               JSONObject json = new JSONObject(result);
               if (json.has("bind") && json.has("src")){
                   String vars = json.getString("bind");
                   String srcPath = json.getString("src");
                   if (!TextUtils.isEmpty(vars) && !TextUtils.isEmpty(srcPath)) {
                       Set<String> varSet = new HashSet<>();

                       String[] varArray = vars.split(",");

                       if (varArray != null && varArray.length > 0){
                           varSet.addAll(Arrays.asList(varArray));
                       }
                       mEditConfigResourceManager.removeCache(srcPath);

                       for (String varKey : varSet) {//key为variable值
                           mEditModeConfig.saveValueToFile(varKey + "_src", srcPath, getFormattedXmlPathHashCode());
                           mEditModeConfig.saveValueToFile(varKey + "_matrix", "", getFormattedXmlPathHashCode());
                       }
                   }
                   // Set as soon as both keys exist, even when one of their values is empty and
                   // nothing was saved.
                   mIsEdited = true;
               }
           }

       }catch(Exception e) {
           EffectEngineLog.logDebugWithThrowable(TAG, "callResult", e);
       }
   }

    public boolean canPlayAnimation() {
        return mGlobalAnimationControl.canPlayAnimation();
    }

    public boolean canPlayLauncherAnimation() {
        return mGlobalAnimationControl.canPlayLauncherAnimation();
    }

    /**
     * With no resource manager, this returns an empty string and the memory checks below return 0.
     */
    public String checkBitmapIsNormal() {
        if (mResourceManager != null) {
            return mResourceManager.checkBitmapIsNormal();
        }
       return "";
    }

    public int checkMemory() {
        if (mResourceManager != null) {
            return mResourceManager.checkMemory();
        }
       return 0;
    }

    public int checkMemoryPeak() {
        if (mResourceManager != null) {
            return mResourceManager.checkMemoryPeak();
        }
       return 0;
    }

    /**
     * Nulling the vibrator turns doVibrate into a no-op from now on. Clearing mRunnableQueue means
     * endOther will no longer run early any runnable posted before this call.
     */
    public void cleanUp() {
        mTriggers.clear();

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        SoundManager.resetSoundDir();
        mRunnableQueue.clear();
        mEngineViewManager.cleanUp();
    }

    /**
     * Bitmaps are only released while the frame rate manager reports idle. The release is posted
     * to the engine worker thread, so it never runs during the caller's frame.
     */
    public void clearIdleBitmaps() {
        if (mFramerateManager.isIdle(isWidget)) {
            if (mResourceManager != null) {
                getEngineWorkerThread().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        EffectEngineLog.logInfo(TAG, "mResourceManager clearIdleBitmaps!");
                        mResourceManager.clearIdleBitmaps();
                    }
                });
            }
        }
    }
    /**
     * Forwards the command to the ExternalCommands trigger group, which exists only if the
     * manifest declared one; otherwise the call does nothing. Exceptions thrown by triggers are
     * logged, not passed on.
     */
    public void command(String command) {
        if (mExternalCommandManager != null) {
            try {
                mExternalCommandManager.fireEvent(command);
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable(TAG, "command ", e);
            }
        }
    }

    /**
     * Detaching turns animation off right away. Attaching does not turn it back on; only
     * resetAnimationStatsR does that, once it runs.
     */
    public void controlHiboardAnimationStatus(boolean isAttachToHiboard, boolean isAttachToLauncher) {
        this.isAttachToHiboard = isAttachToHiboard;
        this.isAttachToLauncher = isAttachToLauncher;
        if (!isAttachToHiboard) {
            mGlobalAnimationControl.setCanPlayAnimation(false);
        }
    }

    /**
     * The package context is created once and then cached in sEngineContext. It is an instance
     * field, so each root makes its own. The first package name is tried, then the second. If both
     * fail, this returns null, and init then skips screen-type, vibrator and ringer setup.
     */
    public Context createEngineContext(Context context) {
        if (context == null) {
            return null;
        }
        EffectEngineLog.logInfo(TAG, "init context");
        if (sEngineContext == null) {
            try {
                sEngineContext = context.createPackageContext("com.vivo.theme.effect", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                EffectEngineLog.logInfo(TAG, "context is com.vivo.theme.effect");
            } catch (Exception e) {
                try {
                    sEngineContext = context.createPackageContext("com.vivo.effectengine", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                    EffectEngineLog.logInfo(TAG, "context is com.vivo.effectengine");
                } catch (Exception ex) {
                    EffectEngineLog.logDebug(TAG, "createEngineContext fail! " + ex);
                }
            }
        }
        return sEngineContext;
    }


    public FramerateTokenList.FramerateToken createFramerateToken(String tag) {
        return mFramerateManager.createToken(tag);
    }

    public View createKeyguardView() {
        return mEngineViewManager.createKeyguardView();
    }

    protected ResourceLoader createResourceLoader(String filename) {
       return new KeyguardResourceLoader(filename, this);
    }

    protected WidgetFactory createScreenWidgetFactory() {
       return new WidgetFactory();
    }

    public View createWidgetView() {
        return mEngineViewManager.createWidgetView();
    }

    /**
     * Turns a raw pixel value into density-independent units by dividing by the display's density
     * scale.
     */
    protected float descale(float p) {
        return p / getScale();
    }

    /**
     * Widget mode fills the canvas: it scales the container by the larger of the two axis ratios
     * and centres whatever overflows. Full-screen mode applies the display scale, then in edit
     * mode also fits the raw screen width to the canvas. Failures and OutOfMemoryError are
     * reported instead of thrown, and both paths still reset mRendering and call renderDone.
     */
    public void doRender(Canvas canvas) {
        if (mRenderThreadStoped) {
            EffectEngineLog.logDebug(TAG, "doRender, mRenderThreadStoped = true " + this);
            return;
        }
        mRendering = true;
        try {
            if (isWidget) {
                float scale = mRootDisplay.scale;
                // A canvas of width 0 skips the recalculation and reuses the last mScale and
                // translation.
                if (canvas.getWidth() != 0) {
                    // Recalculated only after updateScaleFlag, so a steady widget does not redo
                    // this every frame.
                    if (mUpdateScaleFlag) {
                        float scaleX = canvas.getWidth() / ((float)(mContainerWidth * 1.0f));
                        float scaleY = canvas.getHeight() / ((float)(mContainerHeight * 1.0f));
                        float maxScale = Math.max(scaleX, scaleY);
                        // Example: a 396×396 container on an 800×400 canvas gives scaleX ≈ 2.02
                        // and scaleY ≈ 1.01. The scaled height is 800, so translateY = -(800 -
                        // 400)/2 = -200. The centre half is shown and the root display's offsetY
                        // is set to 200 × scale for touch mapping.
                        if (scaleX > scaleY) {
                            float transFormedHeight = mContainerHeight * scaleX;
                            if (canvas.getHeight() < transFormedHeight) {
                                translateX = 0;
                                translateY = -(transFormedHeight - canvas.getHeight()) / 2.0f;
                                mRootDisplay.offsetX = 0;
                                mRootDisplay.offsetY = -translateY * scale;
                            }
                        } else if (scaleX < scaleY) {
                            float transFormedWidth = mContainerWidth * scaleY;
                            if (canvas.getWidth() < transFormedWidth) {
                                translateX = -(transFormedWidth - canvas.getWidth()) / 2.0f;
                                translateY = 0;
                                mRootDisplay.offsetX = -translateX * scale;
                                mRootDisplay.offsetY = 0;
                            }
                        } else {
                            translateX = 0;
                            translateY = 0;
                            mRootDisplay.offsetX = 0;
                            mRootDisplay.offsetY = 0;
                        }
                        mUpdateScaleFlag = false;
                        // The display scale and the fit scale are multiplied together into one
                        // factor, which is kept in mScale for the frames that follow.
                        mScale = scale * maxScale;
                    }
                }
                mRootDisplay.canvasScale = mScale;
                // The translation comes before the scale, so translateX and translateY are in
                // canvas pixels and not in scene units.
                canvas.translate(translateX, translateY);
                canvas.scale(mScale, mScale);
            } else {
                float scale = mRootDisplay.scale;
                // A scale of -1 means no scaling. Values of 0.1 or less are still applied but
                // logged, because the scene would be drawn almost invisibly small.
                if (scale != -1) {
                    if (scale <= 0.1f) {
                        EffectEngineLog.logDebug(TAG, "doRender, scale " + scale + ", " + this);
                    }
                    canvas.scale(scale, scale);
                }
                if (mIsEditMode) {
                    // A raw width of 0 or less falls back to 1.0, which avoids dividing by zero.
                    if (mRootDisplay.getRawScreenWidth() > 0) {
                        mRootDisplay.canvasScale = canvas.getWidth() / (float)(mRootDisplay.getRawScreenWidth() * 1.0f);
                    } else {
                        mRootDisplay.canvasScale = 1.0f;
                    }
                    canvas.scale(mRootDisplay.canvasScale, mRootDisplay.canvasScale);
                }
            }
            if (mWidgetGroup != null) {
                mWidgetGroup.doRender(canvas);
            }
        } catch (Exception ex) {
            String msg = "ocurrs error when render :" + ex.toString();
            EffectEngineLog.logError(TAG, msg);
            EngineCallbacks.reportRenderError(msg);
        } catch (OutOfMemoryError error) {
            String msg = "ocurrs oom when render :" + error.toString();
            EffectEngineLog.logError(TAG, msg);
            EngineCallbacks.reportRenderError(msg);
        }
        mRendering = false;
        renderDone();
    }

    private boolean mRendering;

    public boolean isRendering(){
       return mRendering;
    }
    /**
     * Vibrates for 50 ms, but only when the ringer is not silent and the manifest allows it.
     * loadWidgets always turns vibration off for widgets.
     */
    public void doVibrate() {
        if (mVibrator != null && mVibrateAndSoundUtil != null) {
            if (mVibrateAndSoundUtil.isNotSilent() && mShouldVibrate) {
                mVibrator.vibrate(50);
            }
        }
    }

    /**
     * Ends the scene in this order: any pending keyguardDone post is cancelled, the widget tree
     * and external commands are ended, and every tracked delayed runnable runs at once.
     */
    public void endOther() {
        removeKeyguardDoneMessage();
        if (mWidgetGroup != null) {
            mWidgetGroup.end();
        }

        if (mExternalCommandManager != null) {
            mExternalCommandManager.end();
        }
        excDelayRunnable();
    }

    /**
     * Each runnable is removed from the main handler first, so it runs here and not a second time
     * when its delay ends. Runnables stay in the queue afterwards unless removeRunnable is called.
     */
    private void excDelayRunnable() {
       for(Runnable runnable : mRunnableQueue) {
           mHandler.removeCallbacks(runnable);
           runnable.run();
       }
    }

    public void endUnlockMoving(UnlockerWidget w) {
        endUnlockMoving(mWidgetGroup, w);
    }

    /**
     * Walks nested groups depth first, so every UnlockerWidget anywhere in the tree is told, not
     * only direct children. startUnlockMoving below walks the tree the same way.
     */
    private void endUnlockMoving(WidgetGroup group, UnlockerWidget w) {
       if (group != null) {
           for(BaseWidget widget : group.getWidgets()) {
               if (widget instanceof WidgetGroup) {
                   endUnlockMoving((WidgetGroup)widget, w);
               }else if (widget instanceof UnlockerWidget){
                   ((UnlockerWidget)widget).onUnlockMovingEnd(w);
               }
           }
       }
    }

    public VariableBinder findBinder(String name) {
        if (mVariableBinderManager != null) {
            return mVariableBinderManager.findBinder(name);
        }
        return null;
    }

    public InputMaskWidget findInputMaskWidget(String name) {
        if (mWidgetGroup == null) {
            return null;
        }
        return mWidgetGroup.findInputMaskWidget(name);
    }

    public BaseWidget findWidget(String name) {
        if (mWidgetGroup == null) {
            return null;
        }
        return mWidgetGroup.findWidget(name);
    }

    public FuntouchKeyguardView getBasekeyguardView() {
       return mEngineViewManager.getKeyguardView();
    }

    /**
     * The parameter hides the field of the same name. Bounds of all ButtonWidgets under the given
     * group, nested groups included, are collected in tree order.
     */
    public ArrayList<float[]> getButtonWidgetRect(WidgetGroup mWidgetGroup) {
       Iterator<BaseWidget> iterator = mWidgetGroup.getWidgets().iterator();
        ArrayList<float[]> buttons = new ArrayList<>();
        while(iterator != null && iterator.hasNext()) {
            BaseWidget widget = iterator.next();
            if (widget instanceof ButtonWidget){
                ButtonWidget button = (ButtonWidget)widget;
                buttons.add(button.getBounds());
            } else if (widget instanceof WidgetGroup) {
                buttons.addAll(getButtonWidgetRect((WidgetGroup)widget));
            }
        }
        return buttons;
    }

    public int getContainerHeight() {
        return mContainerHeight;
    }

    public int getContainerWidth() {
        return mContainerWidth;
    }

    public Context getContext() {
        return mContext;
    }


    public int getCountDownWidgetCount() {
        return mCountDownWidgetCount;
    }

    /**
     * Uses the effective frame rate, or the configured rate when the effective one is 0, and caps
     * widgets at 30. Example: effective 0 and configured 60 gives 60 for a full-screen root and 30
     * for a widget.
     */
    public float getCurFrameRate() {
        float framerate = mFramerateManager.getEffectiveFramerate();
        if (framerate == 0) {
            framerate = mFramerateManager.getFrameRate();
        }
        if (isWidget()) {
            framerate = Math.min(30, framerate);
        }
       return framerate;
    }

    public float getCurrentFrameRate(){
        return mFramerateManager.getEffectiveFramerate();
    }

    /**
     * A variable that was never set gives page 0; fractional values are truncated.
     */
    public int getCurrentPageId() {
        Double val = mCurrentPageId.getValue();
        EffectEngineLog.logDebug(TAG, "mCurrentPageId:" + val);
        return val == null ? 0 : val.intValue();
    }

    public long getCurrentTickTime() {
        return mCurrentTickTime;
    }

    public EditConfigResourceManager getEditConfigResourceManager() {
        return mEditConfigResourceManager;
    }

    public EditModeUtils getEditModeConfig() {
        return mEditModeConfig;
    }

    public IEditorCallback getEditorCallback() {
        return mEditorCallback;
    }

    public Context getEngineContext() {
       return sEngineContext;
    }

    public String getEngineResourceVersion() {
        return mWidgetEngineResourceVersion;
    }

    public String getEngineVersion() {
        return mWidgetEngineVersion;
    }

    /**
     * Double-checked lazy creation. The field is volatile, so another thread never sees a
     * half-built proxy. The widget flag is read once, at creation time.
     */
    public EngineWorkerThreadProxy getEngineWorkerThread() {
        if (mEngineWorkerThreadProxy == null) {
            synchronized (this) {
                if (mEngineWorkerThreadProxy == null) {
                    mEngineWorkerThreadProxy = new EngineWorkerThreadProxy(isWidget);
                }
            }
        }
        return mEngineWorkerThreadProxy;
    }

    public float getEventScale() {
        return mRootDisplay.getScaleY();
    }

    public FluidsEffectSupport getFluidsEffectSupport() {
        return mEngineViewManager.getFluidsEffectSupport();
    }

    /**
     * Replaces the minus sign of a negative hash, so "-12345" becomes "_12345" and the key is safe
     * to use in file and preference names.
     */
    public String getFormattedXmlPathHashCode() {
        String hashCode = getXmlPathHashCode();
        if (!TextUtils.isEmpty(hashCode)) {
            return hashCode.replace("-", "_");
        }
        return "";
    }

    public Handler getHandler() {
        return mHandler;
    }

    public boolean getIsEditableWidget() {
        return mIsEditableWidget;
    }

    /**
     * Matches when any entry equals id followed by num, ignoring case. For example, id "abc" and
     * num "2" match "ABC2". An empty set gives false.
     */
    public boolean getIsExist(Set<String> report_list, String id, String num){
        EffectEngineLog.logInfo(TAG,"getIsExist getXmlPath:"+id + ",version:" + num + ",report_list:" + report_list.size());
        if (report_list.size() > 0) {
            Iterator<String> it = report_list.iterator();
            while(it.hasNext()) {
                String getXmlpath = it.next();
                if (getXmlpath.equalsIgnoreCase(id + num)) {
                   return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the stored edit JSON and, for each type-1 bean with a key, replaces currNum with the
     * live variable value before serialising again. Nothing stored, or JSON that cannot be parsed,
     * gives an empty string.
     */
    public String getLatestEditInfo() {
        String widgetEditInfo = DataStore.getData(getXmlPathHashCode());
        String finalEditInfo = "";
        if (TextUtils.isEmpty(widgetEditInfo)) {
            return finalEditInfo;
        }
        List<EditableBean> editBeans = GsonUtils.fromJsonList(widgetEditInfo, EditableBean.class);
        if (editBeans == null) {
            return finalEditInfo;
        }
        for(int i = 0; i < editBeans.size(); i++){
            EditableBean editableBean = editBeans.get(i);
            if (editableBean.getType() == 1) {
                if (!TextUtils.isEmpty(editableBean.getCurrNumKey())) {
                    // The live double is truncated to a long, so 12.9 is stored as 12.
                    editableBean.setCurrNum((long) EngineUtils.getNumberValue(editableBean.getCurrNumKey(), getVariables()));
                }
            }
        }      
        finalEditInfo = GsonUtils.toJson(editBeans);
        return finalEditInfo;
    }

    public float getMatrixScale() {
        return mRootDisplay.getScaleX();
    }

    /**
     * Returns -1 when the manifest is missing, has no pagecount attribute, or holds a value that
     * is not an integer.
     */
    public int getPageCount() {
        Element manifest = mResourceManager.getManifestRoot(mScreenType);
        if (manifest != null && manifest.hasAttribute("pagecount")) {
            try {
                return Integer.parseInt(manifest.getAttribute("pagecount"));
            } catch (Exception e) {
            }
        }
        return -1;
    }

    public PathUtilParser getPathUtilManager() {
        return mPathUtilManager;
    }

    public ResourceManager getResourceManager() {
       return mResourceManager;
    }

    public float getScale() {
        return mRootDisplay.getDensityScale();
    }

    public int getScreenHeight() {
        return mRootDisplay.getScreenHeight();
    }


    public WidgetFactory getScreenWidgetFactory() {
       return mFactory;
    }

    public int getScreenWidth() {
       return mRootDisplay.getScreenWidth();
    }

    /**
     * A missing key and an empty string both give "".
     */
    public String getStringValue(String name) {
        if (!TextUtils.isEmpty((String)mLaunageStrings.get(name))) {
            return (String)mLaunageStrings.get(name);
        }
        return "";
    }

    public int getSuggestedMinimumHeight() {
        return (int) mRootDisplay.getHeight();
    }

    public int getSuggestedMinimumWidth() {
        return (int) mRootDisplay.getWidth();
    }

    public int getTargetDensity() {
       return mRootDisplay.getTargetDensity();
    }

    public float getTranslateX() {
        return mRootDisplay.getTranslateX();
    }

    public float getTranslateY() {
        return mRootDisplay.getTranslateY();
    }


    public int getTransparentWidgetCount() {
        if (mWidgetGroup != null) {
            return mWidgetGroup.mTransparentEffectCount;
        }
        return 0;
    }

    public ArrayList<CommandTrigger> getTriggers() {
        return mTriggers;
    }

    public String getUpdater() {
        return mUpdater;
    }

    public double getVariableNumber(String name) {
        return EngineUtils.getNumberValue(name, getVariables());
    }

    public VariableStore getVariables() {
        return mVariables;
    }

    public VideoWidget getVideoWidget() {
        return mEngineViewManager.getEngineExtendViewSupport().getVideoWidget();
    }

    public Context getViewContext() {
       return mViewContext;
    }

    public WallpaperWidget getWallpaperScreenWidget() {
       return mWallpaperScreenWidget;
    }

    /**
     * Falls back to "255" when no alpha is stored for this root.
     */
    public String getWidgetBackgroundAlpha() {
        String alpha = EngineUtils.getStringFromFile("widget_background_alpha", getXmlPathHashCode());
        return TextUtils.isEmpty(alpha) ? "255" : alpha;
    }

    public String getWidgetExtraInfo() {
       return mWidgetExtra;
    }

    public int getWidgetHeightCellNum() {
        return mWidgetHeightCellNum;
    }

    public String getWidgetResName() {
        return mWidgetResName;
    }

    public String getWidgetTitle() {
        return mWidgetTitle;
    }

    public int getWidgetType() {
        return mWidgetType;
    }

    public int getWidgetWidthCellNum() {
        return mWidgetWidthCellNum;
    }

    public ArrayList<BaseWidget> getWidgets() {
        if (mWidgetGroup == null) {
            return null;
        }
        return mWidgetGroup.getWidgets();
    }

    public String getXmlPath() {
        return this.mXmlPath;
    }

    /**
     * Widgets hash xmlPath/widgetId and full-screen roots hash only the path, so each widget
     * instance gets its own storage. Every stored value (edit info, alpha, counters) is keyed by
     * this string.
     */
    public String getXmlPathHashCode() {
        return (isWidget ? mHashCodeKey.hashCode() : mXmlPath.hashCode()) + "";
    }

    /**
     * With no widget tree, this is false even if extra tickers are still running. Otherwise, any
     * unfinished extra ticker is enough to report true before the tree is asked.
     */
    public boolean hasAnimationRunning() {
        if (mWidgetGroup == null) {
            return false;
        }
        Iterator<Animatable> i = mOtherTimeTickers.iterator();
        while (i.hasNext()) {
            Animatable animatable = i.next();
            if (!animatable.isFinished()) {
                return true;
            }
        }
        return mWidgetGroup.hasAnimationRunning();
    }

    /**
     * Turns animation off, resets the running count, and cancels any pending resetAnimationStatsR,
     * so a re-enable already posted cannot switch animation back on.
     */
    public void hiboardQuit() {
        EffectEngineLog.logInfo(TAG, "hiboardQuit resetAnimationStats false");
        mGlobalAnimationControl.setCanPlayAnimation(false);
        mFramerateManager.resetRunningCount();
        EngineWorkerThreadManager.getHandler().removeCallbacks(resetAnimationStatsR);
        mEngineViewManager.hiboardQuit();
        if (mWidgetGroup != null) {
            mWidgetGroup.hiboardQuit();
        }
    }

    public void hideBgWidget() {
        if (mWidgetGroup == null) {
            return;
        }
        BaseWidget bgWidget = mWidgetGroup.findBgWidget();
        if (bgWidget != null) {
            bgWidget.setShouldHide(true);
            requestRender();
        }
    }

    public void initRendererController() {
        // Decided by isWidget when called. onRenderThreadStoped sets mController to null, so this
        // must run again before initRoot or tick is used.
        mController = isWidget ? new WidgetRenderController(mFramerateManager, this) : new GlobalRenderController(mFramerateManager, this);
    }

    /**
     * Call after loadWidgets. The battery state is reset to Normal first, so the category
     * visibility is right before the managers and the tree initialise. The controller thread
     * starts next, and one tick runs at once so the first frame has fresh variables before the
     * facade hears that loading finished.
     */
    public void initRoot() {
        mRenderThreadStoped = false;
        mFramerateManager.setFramerateListener(mController);
        mFramerateManager.resetVariableFramerate();
        onRefreshBatteryInfo("Normal", false, 100);
        if (mVariableUpdaterManager != null) {
            mVariableUpdaterManager.init();
        }
        if (mVariableBinderManager != null) {
            mVariableBinderManager.init();
        }
        if (mExternalCommandManager != null) {
            mExternalCommandManager.init();
        }
        if (mWidgetGroup != null) {
            mWidgetGroup.init();
        }
        mController.startThread();
        tick(SystemClock.elapsedRealtime());
        if (mKeyguardFacade != null) {
            mKeyguardFacade.onResourceLoaded();
        }
    }

    public boolean isAllRenderablePaused() {
        if (mController != null) {
            return mController.allListenersIdle();
        }
        return true;
    }

    public boolean isBackgroundWidget() {
        // True only when exactly one transparent effect is counted; none or several both give
        // false.
        boolean isTransparent = mWidgetGroup != null && mWidgetGroup.mTransparentEffectCount == 1;
        EffectEngineLog.logInfo(TAG, "isTransparent:" + isTransparent);
        return isTransparent;
    }

    public boolean isEdited() {
        return mIsEdited;
    }

    public boolean isIdleTime() {
       return mFramerateManager.isIdle(isWidget);
    }

    public boolean isOnSleep() {
        return onSleep;
    }

    public boolean isPadLandRoot() {
        return isPadLandRoot;
    }

    public boolean isPadPortraitRoot() {
        return isPadPortraitRoot;
    }

    public boolean isShowWidgetRect = false;
    /**
     * Returns the controller's isResumeNeeded value; with no controller, it reports true.
     */
    public boolean isThreadPaused() {
        if (mController != null) {
            return mController.isResumeNeeded();
        }
        return true;
    }

    public boolean isThreadStoped() {
       return mRenderThreadStoped;
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void issueExternCommand(String command, Double delay, String pkgName) {
        onCommand(command, delay, pkgName);
    }

    public void keyguardDone() {
        if (mKeyguardFacade != null) {
            EffectEngineLog.logInfo(TAG, "KeyguardRoot KeyguardDone");
            mKeyguardFacade.keyguardDone();
        }
    }

    /**
     * Requires a keyguard facade, because it is used without a null check. The base view is
     * created before ScreenAdapter and the widget tree. A WidgetException leaves the tree, binder
     * manager and external commands unset, but updaters and language strings still load.
     */
    public void loadWidgets(Element rootElement, Element albumWallpaper) {
        boolean supportPressureEvent = EngineUtils.getBooleanAttribute(rootElement, "supportPressureSense", false);
        mKeyguardFacade.notifyListenGamePadEvent(supportPressureEvent);
        //loading faceUnlockColor.
        String faceUnlockColor = EngineUtils.getStringAttribute(rootElement, "faceUnlockColor");
        // A colour is passed on only if EngineUtils accepts it as valid; otherwise the facade is
        // not told anything.
        if (EngineUtils.isValidFaceUnlockColor(faceUnlockColor)) {
            mKeyguardFacade.notifyFaceUnlockColor(faceUnlockColor);
        }
        mEngineViewManager.createBaseKeyguardView(getContext(), mController);
        mFramerateManager.loadBatteryFramerates(rootElement);
        mFramerateManager.loadVariableFramerate(rootElement);
        mPathUtilManager.loadPaths(rootElement);
        mRootDisplay = new ScreenAdapter(rootElement, this);
        try {
            mWidgetGroup = new WidgetGroup(rootElement, this, false);
            AlbumLockWallpaperManager.getInstance().addDefaultWallpaper(this, albumWallpaper, mWidgetGroup);
            mVariableBinderManager = new VariableBinderManager(rootElement, this);
            NodeList triggerNodeList = rootElement.getElementsByTagName("ExternalCommands");
            if (triggerNodeList != null && triggerNodeList.getLength() > 0) {
                mExternalCommandManager = new TriggerGroup(triggerNodeList, this);
            }
        } catch (WidgetException e) {
            EffectEngineLog.logError(TAG, e.toString());
        }
        loadUserDefineVariableUpdater(rootElement);
        mResourceManager.loadLanguage(mVariables);
        // An empty attribute keeps the default of true. Boolean.parseBoolean does not throw; only
        // a case-insensitive "true" enables vibration, and any other text turns it off.
        String vibrate = rootElement.getAttribute("vibrate");
        if (TextUtils.isEmpty(vibrate)) {
        } else {
            try {
                mShouldVibrate = Boolean.parseBoolean(vibrate);
            } catch (Exception e) {
                EffectEngineLog.logError(TAG, "ex:" + e.getMessage());
            }
        }
        if (isWidget) {
            mShouldVibrate = false;
        }
        // Sent last so that every external command starts paused. onExpose later sends "resume".
        command("pause");
    }

    public boolean loadWidgets() {
        if (loadWidgetsInner()) {
            ThemeHelper.getInstance().updateApplyTime(System.currentTimeMillis(), getXmlPathHashCode());
            EngineCallbacks.onWidgetsLoaded();
            return true;
        }
        return false;
    }

    /**
     * Returns false only when no manifest matches mScreenType. The frame rate and language map are
     * set up before the widgets are built, which lets widgets use them while loading. For widgets,
     * setEditInfo must be called before this, because setVarConfigInfo reads mEditInfo here.
     */
    public boolean loadWidgetsInner() {
        Element rootElement = mResourceManager.getManifestRoot(mScreenType);
        if (rootElement == null) {
            EffectEngineLog.logError(TAG,"null rootElement");
            return false;
        }
        mFramerateManager.loadFrameRate(rootElement);
        mResourceManager.setLanguageStringRoot(mLaunageStrings);
        setDescriptionMessage(mResourceManager.getDescriptionRoot(mXmlPath));

        Element albumWallpaperRootElement = null;
        // The album wallpaper is loaded only on supported ROM versions and non-foldable devices;
        // otherwise null is passed on.
        if (OsVersionUtils.isRomVersionSupported() && !DeviceUtils.isFoldable()) {
            albumWallpaperRootElement = AlbumLockWallpaperManager.getInstance().
                    loadAlbumLockWallpaper(this, mResourceManager);
        }
        loadWidgets(rootElement, albumWallpaperRootElement);
        if (isWidget) {
            Element config = mResourceManager.getVarConfigRoot();
            mIsEditableWidget = (config != null);
            setVarConfigInfo(config, mEditInfo);
        }
        mEngineViewManager.loadExtendView(rootElement);
        return true;
    }
    /**
     * Defaults are added only for full-screen roots without a useVariableUpdater attribute.
     * Widgets always take the tag path, even when the tag is empty.
     */
    private void loadUserDefineVariableUpdater(Element rootElement) {
        this.mUpdater = rootElement.getAttribute("useVariableUpdater");
        if (TextUtils.isEmpty(this.mUpdater) && !isWidget) {
            addDefaultVariableUpdater();
        } else {
            this.mVariableUpdaterManager.addFromTag(this.mUpdater);
        }
    }

    public boolean needDisallowInterceptTouchEvent() {
       return mNeedDisallowInterceptTouchEvent;
    }

    public void notifyScreenTurnedOffForExtendView() {
        mEngineViewManager.notifyScreenTurnedOffForExtendView();
    }

    /**
     * Only "unlock" is acted on. A package name becomes the intent action. A negative delay means
     * "launch without animation" and is reset to 0. keyguardDone is posted even when no intent is
     * started. Example: delay -1 with a package starts the activity without animation and posts
     * keyguardDone after 0 ms. A delay of 1.7 becomes 1 ms.
     */
    public void onCommand(String command, Double delay, String pkgName) {
        if ("unlock".equals(command)) {
            int delayInt = delay == null ? 0 : delay.intValue();
            Intent intent = null;
            if (pkgName != null) {
                intent = new Intent(pkgName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                if (delayInt < 0) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    delayInt = 0;
                }
            }
            if (intent != null) {
               startActivity(intent);
            }
            getHandler().postDelayed(mKeyguardDoneRunnable, delayInt);
        }
    }

    public void onExpose() {
        if (mWidgetGroup != null) {
            mWidgetGroup.onExpose();
        }
        mGlobalAnimationControl.setLauncherAnimationIntercepted(false);
        command("resume");
    }

    public void onKeyDown(int keyCode) {
        if (mWidgetGroup != null) {
            onKeyDownInner(keyCode);
        }
    }

    public void onKeyDownInner(int keyCode) {
        if (mRenderThreadStoped) {
            return;
        }
        if (mWidgetGroup != null && keyCode != KeyEvent.KEYCODE_UNKNOWN) {
            mWidgetGroup.onKeyDown(keyCode);
            requestRender();
        }
    }

    /**
     * Each group of values is updated only when its change flag is true. Screen sizes are turned
     * into scene units, so 1080 px at scale 3.0 is stored as 360.
     */
    public void onKeyguardInfoChange(Bundle b) {
        double miss = 0;
        double unread = 0;
        if (b.getBoolean("unread_info_changed", false)) {
            miss = b.getInt("call_missed_count",0);
            EngineUtils.setNumberValue("call_missed_count", getVariables(), miss);
            unread = b.getInt("sms_unread_count",0);
            EngineUtils.setNumberValue("sms_unread_count", getVariables(), unread);
            EffectEngineLog.logDebug(TAG, "onKeyguardInfoChange: " + miss + ", " + unread);
        }

        if (b.getBoolean("screen_height_changed", false)) {
            int width = b.getInt("screen_width", 0);
            EngineUtils.setNumberValue("screen_width", getVariables(), (double) width / getScale());
            int height = b.getInt("screen_height", 0);
            EngineUtils.setNumberValue("screen_height", getVariables(), (double) height / getScale());
        }
    }

    public void onKeyguardVisibilityChanged(boolean showing) {
        mEngineViewManager.onKeyguardVisibilityChanged(showing);
    }

    /**
     * Only full-screen roots tell the resource manager that rendering has stopped; widgets keep
     * their resources while paused.
     */
    public void onPause() {
        mEngineViewManager.onPause();
        pauseOther();
        if (!isWidget()) {
            if (mResourceManager != null) {
                mResourceManager.onRenderThreadStoped(true);
            }
        }
    }

    /**
     * Runs only when setBatteryState returns true. All four categories are hidden first, then the
     * given one is shown. A state outside those four leaves all four hidden.
     */
    public void onRefreshBatteryInfo(String batteryState, boolean forcefully, int currentBatteryLevel) {
        if (mWidgetGroup != null && mFramerateManager.setBatteryState(batteryState)) {
            requestRender();
            mWidgetGroup.showCategory("BatteryFull", false);
            mWidgetGroup.showCategory("Charging", false);
            mWidgetGroup.showCategory("BatteryLow", false);
            mWidgetGroup.showCategory("Normal", false);
            mWidgetGroup.showCategory(batteryState, true);
        }
    }

    /**
     * Synchronized and runs only once; later calls return early. mController is nulled first, so
     * requestRender and renderDone do nothing during teardown. If anything throws, the stopped
     * flag stays false, so a later call runs the teardown again.
     */
    public synchronized void onRenderThreadStoped(){
       if (mRenderThreadStoped) {
           return;
       }
       try {
           mController = null;
           if (mWidgetGroup != null) {
               mWidgetGroup.onRenderThreadStoped();
           }
           if (mVariableBinderManager != null) {
               mVariableBinderManager.onRenderThreadStoped();
           }
           if (mExternalCommandManager != null) {
               mExternalCommandManager.onRenderThreadStoped();
           }
           if (mVariableUpdaterManager != null) {
               mVariableUpdaterManager.onRenderThreadStoped();
           }
           getEngineWorkerThread().reset();
           if (mResourceManager !=null ) {
               mResourceManager.clear();
           }
           mRenderThreadStoped = true;
           // hasCallbacks exists only from API 29. On older versions, pending animation re-enable
           // posts are left on the worker handler.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               if (EngineWorkerThreadManager.getHandler().hasCallbacks(resetAnimationStatsR)) {
                   EngineWorkerThreadManager.getHandler().removeCallbacks(resetAnimationStatsR);
               }
               if (EngineWorkerThreadManager.getHandler().hasCallbacks(resetLauncherAnimationStatsR)) {
                   EngineWorkerThreadManager.getHandler().removeCallbacks(resetLauncherAnimationStatsR);
               }
           }
       }catch (Exception e) {
           EffectEngineLog.logErrorWithThrowable(TAG, "onRenderThreadStoped", e);
       }
    }

    public void onReset(boolean notify) {
        mEngineViewManager.onReset(notify);
    }

    /**
     * Outside edit mode, the stored edit page is applied before the views resume, and a negative
     * page id leaves the current page as it is. One tick at the end brings variables up to date
     * right after resuming.
     */
    public void onResume() {
        EffectEngineLog.logDebug(TAG, "onResume");
        if (mEditModeConfig != null && !mIsEditMode) {
            mEditModeConfig.invalidatePreferencesIfNeeded(getFormattedXmlPathHashCode());
            int pageId = mEditModeConfig.getCurrentEditPageId(getFormattedXmlPathHashCode());
            if (pageId >= 0) {
                mCurrentPageId.setValue(pageId);
            }
        }
        mEngineViewManager.onResume();
        resumeOther();
        tick(SystemClock.elapsedRealtime());
    }


    /**
     * Resumes only the view manager, resource manager and widget tree; binders, commands and
     * updaters are left paused.
     */
    public void onResumeView() {
        try {
            if (mEngineViewManager != null) {
                mEngineViewManager.onResume();
            }
            if (mResourceManager != null) {
                mResourceManager.resume();
            }
            if (mWidgetGroup != null) {
                mWidgetGroup.resume();
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "ex:" + e.getMessage());
        }
    }

    public void onScreenTurnedOff() {
        mEngineViewManager.onScreenTurnedOff();
    }

    public void onScreenTurnedOn() {
        mEngineViewManager.onScreenTurnedOn();
    }

    /**
     * Skipped while the frame rate manager is idle, and onSleep then stays false, which also makes
     * onWakeUp return early.
     */
    public void onSleep() {
        if (mFramerateManager.isIdle(isWidget)) {
            return;
        }
        onSleep = true;
        mEngineViewManager.onSleep();
        if (mWidgetGroup != null) {
            mWidgetGroup.onSleep();
        }
    }

    /**
     * Without a widget tree, any touch goes straight to keyguardDone and is reported as not
     * consumed.
     */
    public boolean onTouch(MotionEvent event) {
        if (mWidgetGroup != null) {
            return onTouchInner(event);
        } else {
            keyguardDone();
            return false;
        }
    }

    public boolean onTouchInner(MotionEvent e) {
        if (mRenderThreadStoped || mWidgetGroup == null || e == null) {
            return false;
        }
        // Converts the raw position into scene units. It is divided first by the display scale and
        // then by the density scale, so x = 900 with display scale 1.0 and density 3.0 gives 300.
        float touchX = descale(e.getX()/mRootDisplay.scale);
        float touchY = descale(e.getY()/mRootDisplay.scale);
        mTouchX.setValue(touchX);
        mTouchY.setValue(touchY);
        switch (e.getActionMasked()) {
            // A new gesture records its start point and time and clears the intercept request, so
            // a request from the previous gesture does not carry over.
            case MotionEvent.ACTION_DOWN:
                mTouchBeginX.setValue(touchX);
                mTouchBeginY.setValue(touchY);
                mTouchBeginTime.setValue(System.currentTimeMillis());
                mNeedDisallowInterceptTouchEvent = false;
                doVibrate();
                mEngineViewManager.handleTouchDown(e);
            break;
            case MotionEvent.ACTION_MOVE:
                mEngineViewManager.handleTouchMove(e);
            break;
            case MotionEvent.ACTION_UP:
                mNeedDisallowInterceptTouchEvent = false;//抬起时，事件拦截默认设为false。
                doVibrate();
            break;
            default:
            break;
        }
        // The widget tree handles the event first and its result is what gets returned. Extra
        // listeners are then called with a null view and cannot change that result.
        boolean touched = mWidgetGroup.onTouch(e);
        Iterator<View.OnTouchListener> it = mTouchListeners.iterator();

        while(it.hasNext()) {
            View.OnTouchListener listener = it.next();
            listener.onTouch(null, e);
        }

        requestRender();
        return touched;
    }

    /**
     * Only has an effect after onSleep actually put the root to sleep. A tick runs at once so the
     * woken scene shows current values.
     */
    public void onWakeUp() {
        if (!onSleep) {
           return;
        }
        onSleep = false;
        mEngineViewManager.onWakeUp();
        if (mWidgetGroup != null) {
            mWidgetGroup.onWakeUp();
        }
        tick(SystemClock.elapsedRealtime());
    }

    /**
     * The widget tree is paused before the managers; resumeOther goes in the reverse order.
     */
    public void pauseOther() {
        if (mWidgetGroup != null) {
            mWidgetGroup.pause();
        }
        if (mVariableBinderManager != null) {
            mVariableBinderManager.pause();
        }
        if (mExternalCommandManager != null) {
            mExternalCommandManager.pause();
        }
        if (mVariableUpdaterManager != null) {
            mVariableUpdaterManager.pause();
        }
        if (mResourceManager != null) {
            mResourceManager.pause();
        }
    }


    /**
     * Posts the runnable to the main thread and keeps it so that endOther() can run it at once.
     */
    public void postRunnableDelay(Runnable runnable, long delayMillis) {
        mRunnableQueue.add(runnable);
        mHandler.postDelayed(runnable, delayMillis);
    }

    public void preHideKeyguard() {
        mEngineViewManager.preHideKeyguard();
    }

    /**
     * Sets scene variables according to a data source and a status code. Each source branch writes
     * only the variables it owns. For some sources, a status not listed leaves the variables as
     * they are.
     */
    public void refreshEdgeScene(String from, int status) {
        EffectEngineLog.logInfo(TAG,"refreshEdgeScene, typeName:"  + from + ",code:" + status);

        if (TextUtils.equals("Alarm",from)) {
            if (status == 1) {
                try {
                    long alarmTime = Settings.System.getLong(getContext().getContentResolver(), "alert_time", 0);
                    // An alarm time of 0 or less means no alarm: the date is empty and hour and
                    // minute are -1. A missing setting reads as 0.
                    if (alarmTime <= 0) {
                        // Puts the alarm variables into their empty state: a string resource as
                        // the text, an empty date, and -1 for hour and minute.
                        EngineUtils.setStringValue("next_alarm_empty_text", getVariables(), getContext().getString(2131558477));
                        EngineUtils.setStringValue("next_alarm_date", getVariables(), "");
                        EngineUtils.setNumberValue("next_alarm_hour", getVariables(), -1.0);
                        EngineUtils.setNumberValue("next_alarm_minute", getVariables(), -1.0);
                    } else {
                        EngineUtils.setStringValue("next_alarm_empty_text", getVariables(), "");
                        String timeString = FormatUtils.formatRelativeDate(alarmTime, getContext());
                        EngineUtils.setStringValue("next_alarm_date", getVariables(), timeString);

                        Calendar instance = Calendar.getInstance();
                        instance.setTimeInMillis(alarmTime);

                        // Calendar.HOUR runs from 0 to 11, so in 12-hour mode midnight and noon
                        // read 0 and are changed to 12 below. For example, 00:30 gives hour 0,
                        // which is stored as 12.
                        if (DateFormat.is24HourFormat(getContext())) {
                            //24小时
                            EngineUtils.setNumberValue("next_alarm_hour", getVariables(), (double) instance.get(Calendar.HOUR_OF_DAY));
                        } else {
                            //12小时
                            int hour = instance.get(Calendar.HOUR);
                            EngineUtils.setNumberValue("next_alarm_hour", getVariables(), (double) hour);
                            //12点变为0，需要换成12
                            if (hour == 0) {
                                EngineUtils.setNumberValue("next_alarm_hour", getVariables(), 12.0);
                            }
                        }
                        EngineUtils.setNumberValue("next_alarm_minute", getVariables(), (double) instance.get(Calendar.MINUTE));
                    }
                } catch (Exception e) {
                    EffectEngineLog.logInfo(TAG, "exception: " + e.getMessage());
                }
            } else if (status == 2||status == 4) {
                EngineUtils.setStringValue("next_alarm_empty_text", getVariables(), getContext().getString(2131558477));
                EngineUtils.setStringValue("next_alarm_date", getVariables(), "");
                EngineUtils.setNumberValue("next_alarm_hour", getVariables(), -1.0);
                EngineUtils.setNumberValue("next_alarm_minute", getVariables(), -1.0);

            }
        } else if(TextUtils.equals("Weather", from)) {
            // Status to weather_code: 1→0, 2→1, 4→2, 3→3, and 5 or 6→4. Every code except 0 also
            // sets a string resource as the exception text.
            if (status == 1 ) {
                EngineUtils.setNumberValue("weather_code", getVariables(), 0.0);
                EngineUtils.setStringValue("weather_exception_text", getVariables(), "");
            }
            if(status == 2) {
                EngineUtils.setNumberValue("weather_code", getVariables(), 1.0);
                EngineUtils.setStringValue("weather_exception_text", getVariables(),
                        getContext().getString(2131558525));
            }
            if (status == 4) {
                EngineUtils.setNumberValue("weather_code", getVariables(), 2.0);
                EngineUtils.setStringValue("weather_exception_text", getVariables(),
                        getContext().getString(2131558526));
            }
            if (status == 5||status == 6) {
                EngineUtils.setNumberValue("weather_code", getVariables(), 4.0);
                EngineUtils.setStringValue("weather_exception_text", getVariables(),
                        getContext().getString(2131558524));

            }
            if (status == 3) {
                EngineUtils.setNumberValue("weather_code", getVariables(), 3.0);
                EngineUtils.setStringValue("weather_exception_text", getVariables(),
                        getContext().getString(2131558522));
            }
        } else if(TextUtils.equals("Health", from)){
            // Status 1 sets today_step_count to 100; statuses 2 and 4 set it to -1.
            if (status == 1) {
                EngineUtils.setNumberValue("today_step_count", getVariables(), 100.0);
            }
            if (status == 2 || status == 4){
                EngineUtils.setNumberValue("today_step_count", getVariables(), -1.0);
            }
        }  else if (TextUtils.equals("ScreenTime", from)) {
             // Status 1 splits today's total usage into hours and minutes and marks screen_state
             // as 1. Status 4 sets the values to -1 and shows a string resource. Any other status
             // returns without writing anything.
             if (status == 1) {
                 TimeStatsHelper tsh = new TimeStatsHelper(getContext(), TimeStatsHelper.TYPE_TODAY);
                 int[] screenTimeArray = FormatUtils.splitDuration(ScreenTimeUtil.getTotalUsedTime(tsh), getContext());
                 double hour = screenTimeArray[0];
                 double minute = screenTimeArray[1];
                 EngineUtils.setNumberValue("screen_hour", getVariables(), hour);
                 EngineUtils.setNumberValue("screen_minute", getVariables(), minute);

                 EngineUtils.setStringValue("screen_off_text", getVariables(), "");
                 EngineUtils.setNumberValue("screen_state", getVariables(), 1.0);

             } else if (status == 4) {
                 EngineUtils.setNumberValue("screen_state", getVariables(), 0.0);
                 EngineUtils.setNumberValue("screen_hour", getVariables(), -1.0);
                 EngineUtils.setNumberValue("screen_minute", getVariables(), -1.0);
                 EngineUtils.setStringValue("screen_off_text", getVariables(),
                         getContext().getString(2131558475));
             } else {
                 return;
             }
        } else if (TextUtils.equals("Music", from)) {
            // Status 1 starts the music service connection; statuses 2, 5 and 6 reset the playback
            // state, position and text fields.
            if (status == 1) {
                MusicConnectInstance.getInstance().startMusicService();
            }else if (status == 2|| status == 5 || status == 6) {
                EngineUtils.setNumberValue("is_music_playing",getVariables(),0.0);
                EngineUtils.setNumberValue("music_widget_position_percent",getVariables(),0.0);
                EngineUtils.setStringValue("music_widget_track_name",getVariables(), "");
                EngineUtils.setStringValue("music_widget_artist_name",getVariables(), "");
                EngineUtils.setStringValue("music_widget_app_name",getVariables(), "");
            }
        } else if (TextUtils.equals("Calendar",from)) {
            String uninstallText;
            double uninstallStatusId;
            // Status 1 stores 0 with "--", and status 2 stores 1 with a string resource. Any other
            // status returns before either variable is written.
            if (status == 1) {
                uninstallStatusId = 0;
                uninstallText = "--";
            }else if (status == 2) {
                uninstallStatusId = 1;
                uninstallText = getContext().getString(2131558451);
            }else {
                return;
            }
            EngineUtils.setNumberValue("calendar_uninstall_status", getVariables(), uninstallStatusId);
            EngineUtils.setStringValue("calendar_uninstall_text", getVariables(), uninstallText);
        }
    }

    public void releaseRunState(String stateTag) {
        mFramerateManager.releaseRun(stateTag);
    }

    public void releaseVariableUpdater() {
        if (mVariableUpdaterManager != null) {
           mVariableUpdaterManager.onReleaseVariableUpdater();
        }
    }

    public void removeKeyguardDoneMessage() {
       getHandler().removeCallbacks(mKeyguardDoneRunnable);
    }

    public void removePreTicker(Animatable animatable) {
       mOtherTimeTickers.remove(animatable);
    }

    public void removeRunnable(Runnable runnable) {
        mRunnableQueue.remove(runnable);
    }

    /**
     * Only the global controller's render thread is woken after a frame; the widget controller is
     * not.
     */
    @SuppressWarnings("WeakerAccess")
    public void renderDone() {
        if (mController != null) {
            if (!isWidget) {
                mController.wakeRenderThread();
            }
        }
    }

    public void requestRender() {
        if (mController != null) {
           mController.markDirty();
        }
    }

    /**
     * Switches animation back on when it runs. resetAnimationStats posts it 3000 ms later, and
     * hiboardQuit or onRenderThreadStoped can cancel it first.
     */
    private final Runnable resetAnimationStatsR = new Runnable() {
        @Override
        public void run() {
            EffectEngineLog.logInfo(TAG, "controlHiboardAnimationStatus resetAnimationStats false");
            mGlobalAnimationControl.setCanPlayAnimation(true);
        }
    };

    /**
     * Clears the launcher animation interception when it runs, 3000 ms after being posted.
     */
    private final Runnable resetLauncherAnimationStatsR = new Runnable() {
        @Override
        public void run() {
            EffectEngineLog.logInfo(TAG, "controlHiboardAnimationStatus resetAnimationStats false");
            mGlobalAnimationControl.setLauncherAnimationIntercepted(false);
        }
    };

    /**
     * Each branch posts its re-enable only while its attach flag is set and that animation is
     * currently allowed. On API 29 and above, a pending post is removed first, so calling this
     * again restarts the 3 s wait.
     */
    public void resetAnimationStats() {
        EffectEngineLog.logInfo(TAG, "resetAnimationStats isAttachToHiboard ::" + isAttachToHiboard);
        if (isAttachToHiboard && mGlobalAnimationControl.canPlayAnimation()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (EngineWorkerThreadManager.getHandler().hasCallbacks(resetAnimationStatsR)) {
                    EngineWorkerThreadManager.getHandler().removeCallbacks(resetAnimationStatsR);
                }
            }
            EngineWorkerThreadManager.getHandler().postDelayed(resetAnimationStatsR, 3000);
        }
        if (isAttachToLauncher && mGlobalAnimationControl.canPlayLauncherAnimation()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (EngineWorkerThreadManager.getHandler().hasCallbacks(resetLauncherAnimationStatsR)) {
                    EngineWorkerThreadManager.getHandler().removeCallbacks(resetLauncherAnimationStatsR);
                }
            }
            EngineWorkerThreadManager.getHandler().postDelayed(resetLauncherAnimationStatsR, 3000);
        }
    }

    /**
     * Sets launcher animation interception to true; onExpose and resetLauncherAnimationStatsR set
     * it back to false.
     */
    public void resetLauncherAnimationIntercepted() {
        mGlobalAnimationControl.setLauncherAnimationIntercepted(true);
    }

    public void resetPreHide() {
        mEngineViewManager.resetPreHide();
    }

    public void resumeOther() {
        if (mVariableBinderManager != null) {
            mVariableBinderManager.resume();
        }

        if (mExternalCommandManager != null) {
            mExternalCommandManager.resume();
        }

        if (mVariableUpdaterManager != null) {
            mVariableUpdaterManager.resume();
        }
        if (mResourceManager != null) {
            mResourceManager.resume();
        }
        if (mWidgetGroup != null) {
            mWidgetGroup.resume();
        }
    }

    /**
     * Negative ids are ignored.
     */
    public void setCurrentPageId(int id) {
        if (id >= 0) {
            mCurrentPageId.setValue(id);
        }
    }

    public void setEditInfo(String editInfo) {
        this.mEditInfo = editInfo;
    }

    public void setEditorCallback(IEditorCallback editorCallback) {
        this.mEditorCallback = editorCallback;
    }

    public void setPadLandRoot(boolean isPadLandRoot) {
        this.isPadLandRoot = isPadLandRoot;
    }

    public void setPadPortraitRoot(boolean isPadPortraitRoot) {
        this.isPadPortraitRoot = isPadPortraitRoot;
    }

    /**
     * Stores the source for setVarConfigInfo. Beyond that, only the widget id "test" has an
     * effect: its stored info is written back, and with source 0 every type-1 counter is reset to
     * 0 both in storage and in the live variable.
     */
    public void setSource(int source){
        this.mSource = source;
        boolean flag = TextUtils.equals("test", getWidgetId());
        if (!flag) {
            return;
        }
        String editInfo = DataStore.getData(getXmlPathHashCode());
        if (!TextUtils.isEmpty(editInfo)) {
            List<EditableBean> beans = GsonUtils.fromJsonList(editInfo, EditableBean.class);
            DataStore.saveData(editInfo,getXmlPathHashCode());

            for (int i = 0; beans != null && i < beans.size(); i++) {
                EditableBean bean = beans.get(i);
                if (bean == null) {
                    continue;
                }
                if (bean.getType() == 1) {
                    if (source == 0) {
                        EngineUtils.saveFloat(bean.getCurrNumKey(), 0.0F, getXmlPathHashCode());
                        EngineUtils.setNumberValue(bean.getCurrNumKey(), getVariables(), 0.0);
                    }
                }
            }
            EffectEngineLog.logInfo(TAG,"editInfo:" + editInfo);
        }
    }

    /**
     * CountDown children of config are matched by position with the stored beans. The stored beans
     * and the stored file are dropped when their count differs from the number of CountDown
     * children: three CountDown elements with two beans clears all edit info.
     */
    public void setVarConfigInfo(Element config, String editInfo) {
        if (config == null) {
            EffectEngineLog.logError(TAG, "var_config.xml is not exist !");
            return;
        }
        // The log line shows whether the given edit info is empty.
        EffectEngineLog.logInfo(TAG,"editInfo is null" + TextUtils.isEmpty(editInfo));
        List<EditableBean> inputBeans = null;
        if (!TextUtils.isEmpty(editInfo)) {
            inputBeans = GsonUtils.fromJsonList(editInfo, EditableBean.class);
            DataStore.saveData(editInfo, getXmlPathHashCode());
            EffectEngineLog.logInfo(TAG,"editInfo:" + editInfo);

            // Counters are seeded only for the "test" widget id: source 0 stores 0, and source 2
            // stores each bean's currNum, except that a bean whose data is 99999 stores 99999
            // instead. Any other source stores nothing.
            boolean flag = TextUtils.equals("test", getWidgetId());
            if (flag && inputBeans != null) {
                for (int i = 0; i < inputBeans.size(); i++) {
                    EditableBean bean = inputBeans.get(i);
                    if (bean == null) {
                        continue;
                    }
                    if (bean.getType() == 1) {
                        if (mSource == 0) {
                            EngineUtils.saveFloat(bean.getCurrNumKey(), 0.0F, getXmlPathHashCode());
                        } else if (mSource == 2) {
                            long numberValue = bean.getCurrNum();
                            if (bean.getData() == 99999) {
                                numberValue = 99999;
                            }
                            EngineUtils.saveFloat(bean.getCurrNumKey(), numberValue, getXmlPathHashCode());
                        }
                    }
                }
            }
        }
        try {
            WidgetFactory factory = getScreenWidgetFactory();
            NodeList nodes = config.getChildNodes();
            int len = nodes.getLength();
            // First pass: counts CountDown elements, ignoring case. Text and comment nodes are
            // skipped, so whitespace in the XML is not counted.
            mCountDownWidgetCount = 0;
            for (int i = 0; i < len; i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() != Element.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                if (element.getTagName().equalsIgnoreCase("CountDown")) {
                    mCountDownWidgetCount++;
                }
            }
            // Storage is read again here, which picks up editInfo saved just above, or earlier
            // data when none was given.
            String widgetEditInfo = DataStore.getData(getXmlPathHashCode());
            if (!TextUtils.isEmpty(widgetEditInfo)) {
                inputBeans = GsonUtils.fromJsonList(widgetEditInfo, EditableBean.class);
                EffectEngineLog.logInfo(TAG,"size:" + (inputBeans == null ? 0 : inputBeans.size()) + ", mCountDownWidgetCount:" + mCountDownWidgetCount);
                if (inputBeans != null && !inputBeans.isEmpty()) {
                    if (inputBeans.size() != mCountDownWidgetCount) {
                        EffectEngineLog.logInfo(TAG, "clear editInfo!");
                        DataStore.saveData("", getXmlPathHashCode());
                        EngineUtils.deleteStoredFile(getXmlPathHashCode());
                        inputBeans = null;
                    }
                }
            }
            // Second pass: every element becomes a widget. Only CountDown elements take a bean, in
            // order through index. When there are no beans, CountDown elements are built from
            // their XML attributes alone.
            int index = 0;
            for (int i = 0; i < len; i++) {
                Node node = nodes.item(i);
                if (node.getNodeType() != Element.ELEMENT_NODE) {
                    continue;
                }
                EditableBean bean = null;
                if (inputBeans!= null && index < inputBeans.size()
                        && ((Element) node).getTagName().equalsIgnoreCase("CountDown")) {
                    bean = inputBeans.get(index);
                    index++;
                }
                Element element = (Element) node;
                if (bean != null) {
                    // The stored data, frequency and name replace the XML attributes before the
                    // factory reads them. A null name becomes the text "null".
                    element.setAttribute("data", String.valueOf(bean.getData()));
                    element.setAttribute("frequency", String.valueOf(bean.getFrequency()));
                    element.setAttribute("name", String.valueOf(bean.getName()));
                }
                BaseWidget widget = factory.createWidget(element, this);
                if (widget != null) {
                    if (mWidgetGroup != null) {
                        mWidgetGroup.addFirstElement(widget);
                    }
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logError(TAG, "setVarConfigInfo, ex:" + e.getMessage());
        }
    }

    public void setWallpaperScreenWidget(WallpaperWidget widget) {
        this.mWallpaperScreenWidget = widget;
    }

    public void setWidgetBackgroundAlpha(String alpha) {
        EngineUtils.saveString("widget_background_alpha", alpha, getXmlPathHashCode());
    }

    public void setWidgetTitle(String title){
        this.mWidgetTitle = title;
    }

    public void setWidgetType(int widgetType) {
        this.mWidgetType = widgetType;
    }

    public void showBgWidget() {
        if (mWidgetGroup == null) {
            return;
        }
        BaseWidget bgWidget = mWidgetGroup.findBgWidget();
        if (bgWidget != null) {
            bgWidget.setShouldHide(false);
            requestRender();
        }
    }

    public void startActivity(Intent intent) {
       if (mKeyguardFacade != null) {
          mKeyguardFacade.startActivity(intent);
       }
    }

    public void startUnlockMoving(UnlockerWidget w) {
        startUnlockMoving(mWidgetGroup, w);
    }

    private void startUnlockMoving(WidgetGroup mWidgetGroup, UnlockerWidget w) {
        if (mWidgetGroup != null) {
            for(BaseWidget widget : mWidgetGroup.getWidgets()) {
               if (widget instanceof WidgetGroup) {
                   startUnlockMoving((WidgetGroup)widget, w);
               } else if (widget instanceof UnlockerWidget){
                   ((UnlockerWidget)widget).onUnlockMovingStart(w);
               }
            }
        }
    }

    /**
     * The tick time is recorded even after the render thread has stopped, but nothing else runs
     * then. Otherwise, the order is binders, updaters, extra tickers and then the widget tree, so
     * widgets see values computed in this same tick. Needs a non-null mController.
     */
    public void tick(long time) {
        mCurrentTickTime = time;
        if (mRenderThreadStoped) {
            return;
        }
        if (mVariableBinderManager != null) {
           mVariableBinderManager.tick();
        }
        if (mVariableUpdaterManager != null) {
            mVariableUpdaterManager.tick(time);
        }

        Iterator<Animatable> iterator = mOtherTimeTickers.iterator();
        while(iterator != null && iterator.hasNext()) {
            Animatable animatable = iterator.next();
            animatable.update(time);
        }

        if (mWidgetGroup != null) {
            mWidgetGroup.callTick(time);
        }
        Double needDisallowInterceptTouchEvent = mNeedDisallowInterceptTouchEventVar.getValue();
        // A variable that was never set keeps the previous intercept decision; any positive value
        // turns interception off.
        if (needDisallowInterceptTouchEvent != null) {
            mNeedDisallowInterceptTouchEvent = needDisallowInterceptTouchEvent > 0;
        }
        // Frames are paused only when no animation is running and the controller reports that it
        // needs resuming.
        mFramerateManager.setPaused(!hasAnimationRunning() && mController.isResumeNeeded());
    }

    public void unlocked(int delayMillis) {
        getHandler().postDelayed(mKeyguardDoneRunnable, delayMillis);
    }

    /**
     * The info is saved even when empty, which clears what was stored. Each type-1 bean then
     * pushes its currNum into its live variable, and a redraw is requested.
     */
    public void updateEditInfo(String editInfo) {
        DataStore.saveData(editInfo, getXmlPathHashCode());
        if (!TextUtils.isEmpty(editInfo)) {
            List<EditableBean> beans = GsonUtils.fromJsonList(editInfo, EditableBean.class);
            if (beans != null && beans.size() > 0) {
                for(int i = 0; i < beans.size(); i++) {
                    EditableBean bean = beans.get(i);
                    if (bean == null) {
                        continue;
                    }
                    if (bean.getType() == 1) {
                        EngineUtils.setNumberValue(bean.getCurrNumKey(), getVariables(), (double) bean.getCurrNum());
                    }
                }
            }
        }
        requestRender();
    }

    /**
     * Makes the next widget render recompute its fit scale and centring offsets.
     */
    public void updateScaleFlag() {
        mUpdateScaleFlag = true;
    }

    public void updateWhenReset() {
        if (mWidgetGroup != null) {
            mWidgetGroup.updateWhenReset();
        }
    }
    private boolean onSleep;
    private boolean mIsEditableWidget;
    private int mCountDownWidgetCount;
    private boolean isPadLandRoot;
    private boolean isPadPortraitRoot;
    private boolean isAttachToHiboard;
    private boolean isAttachToLauncher;
    private boolean mRenderThreadStoped;
    private String mUpdater;
    private String mWidgetResName;
    private String mWidgetEngineVersion;
    private String mWidgetEngineResourceVersion;
    private String mWidgetExtra;
    private String mWidgetTitle;
    private int mWidgetType;
    private boolean isWidget;
    /**
     * Extra animatables that tick advances every frame in addition to the tree;
     * hasAnimationRunning checks them before the tree.
     */
    private ArrayList<Animatable> mOtherTimeTickers = new ArrayList<Animatable>();
    private List<View.OnTouchListener> mTouchListeners = new ArrayList<View.OnTouchListener>();
    private String mEditInfo;
    private Vibrator mVibrator;
    private FuntouchKeyguardView mBasekeyguardView;
    private VideoWidget mVideoWidget;
    private RingerModeUtil mVibrateAndSoundUtil;
    private Context sEngineContext;
    /**
     * Starts true so that the first widget frame computes its fit scale.
     */
    private boolean mUpdateScaleFlag = true;
    private float translateX = 0;
    private float translateY = 0;
    private float mScale = 1.0f;

    private int mSource;

    /**
     * Holds runnables posted through postRunnableDelay so that endOther can run them early.
     * Iterating this concurrent queue does not fail if it is changed at the same time.
     */
    private ConcurrentLinkedQueue<Runnable> mRunnableQueue = new ConcurrentLinkedQueue<>();

    private List<WidgetExtraBean> widgetExtraBeanList;
}
