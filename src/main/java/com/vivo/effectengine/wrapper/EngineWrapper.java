/*
 * Puts one rendering root behind the keyguard facade. getWidgetView picks the root: on tablets it
 * builds a fresh PadRootController each call, otherwise it reuses the EngineWidgetRoot cached by
 * getEngineWidgetRoot. Most public methods hand their work to whichever root exists and return a
 * fixed default (empty string, 0, false or "255") when there is none. Lifecycle calls such as
 * pause, resume, reset and screen on/off go to both roots inside try/catch blocks that only log.
 * State shared across calls is the cached root, the inherited mBundle, and mIsSleep, which onPause
 * sets and onResume reads. cleanUp drops both roots, so the next getWidgetView loads a new one.
 */
package com.vivo.effectengine.wrapper;

import report.FfpmReporter;

import util.DataStore;
import util.DeviceUtils;
import util.EffectEngineLog;
import util.EngineCallbacks;
import util.EngineUtils;
import util.FileUtil;
import util.IntentJumpUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.PadRootController;
import com.vivo.effectengine.R;
import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.facade.IKeyguardCallback;
import com.vivo.effectengine.resourceloader.ThemeHelper;
import com.vivo.effectengine.widget.WidgetMessageBean;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * mBundle and mCallback are not declared here, so they come from BaseKeyguardFacade; methods that
 * use mCallback do nothing, or fall back to mContext, when it is null.
 */
public class EngineWrapper extends BaseKeyguardFacade {
    private static final String TAG = EngineWrapper.class.getName();
    /**
     * Null until a non-tablet getWidgetView loads successfully, and again after cleanUp; nearly
     * every delegating method checks it for null first.
     */
    private EngineWidgetRoot mEngineWidgetRoot;
    /**
     * Assigned only on the tablet path of getWidgetView, and replaced on every such call after the
     * old controller is cleaned up.
     */
    private PadRootController mPadRootController;
    /**
     * Only the two-argument constructor sets this; otherwise it keeps Java's default of 0. It is
     * read once, when the root is first built.
     */
    private int mWidgetType;

    /**
     * Filled lazily by getPowerManager and kept for later calls.
     */
    private PowerManager mPowerManager;

    /**
     * True only while the root was last put to sleep by onPause rather than paused; onPause,
     * onExpose and onResume with wallpaperChanged reset it.
     */
    private boolean mIsSleep = false;

    private final Context mContext;

    /**
     * mWidgetType stays 0 here, and no callback is passed to the superclass.
     */
    public EngineWrapper(Context context) {
        this.mContext = context;
        init();
    }

    public EngineWrapper(Context context, int widgetType) {
        this.mContext = context;
        this.mWidgetType = widgetType;
        init();
    }

    /**
     * Passes the callback up, so keyguardDone, the notify methods and startActivity report through
     * it instead of acting locally.
     */
    public EngineWrapper(Context context, IKeyguardCallback callback) {
        super(context, callback);
        this.mContext = context;

        init();
    }

    /**
     * Synchronized so two callers cannot build two roots at once. Once a root is cached, every
     * argument is ignored until cleanUp clears the field, so a call with a different path still
     * returns the old root.
     */
    private synchronized EngineWidgetRoot getEngineWidgetRoot(String path, int widgetWidthCellNum,
            int widgetHeightCellNum, String widgetId, String editInfo, int source) {
        if (mEngineWidgetRoot == null) {
            mEngineWidgetRoot = new EngineWidgetRoot(mContext, path, this, false, false,
                    widgetWidthCellNum, widgetHeightCellNum, widgetId);
            mEngineWidgetRoot.setEditInfo(editInfo);
            mEngineWidgetRoot.setSource(source);

            mEngineWidgetRoot.setWidgetType(mWidgetType);

            // initRoot runs only after loadWidgets succeeds. On failure the field goes back to
            // null, so no half-built root is returned and the next call tries again.
            if (mEngineWidgetRoot.loadWidgets()) {
                mEngineWidgetRoot.initRoot();
            } else {
                mEngineWidgetRoot = null;
            }
        }
        return mEngineWidgetRoot;
    }

    /**
     * Uses the application context. Any exception is logged and null is returned;
     * isDeviceInteractive catches the failure that follows from calling on null.
     */
    private PowerManager getPowerManager() {
        if (mPowerManager == null) {
            try {
                final Context appContext = mContext.getApplicationContext();
                mPowerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable(TAG, "getPowerManager: ", e);
            }
        }
        return mPowerManager;
    }

    /**
     * Called by every constructor: tags logs and reports with the engine version and makes sure
     * the widget directory exists before any root reads or writes it.
     */
    private void init() {
        String version = EngineUtils.getEngineVersion(mContext);
        EffectEngineLog.setExtraInfo(version);
        FfpmReporter.setVersion(version);
        // Static setting shared by every instance: the key/value store directory is pointed at the
        // widget directory.
        EngineUtils.unlockDir = EngineUtils.widgetDir;
        // The directory is created only when it is missing, so later instances skip the call.
        File dir = new File(EngineUtils.widgetDir);
        if (!dir.exists()) {
            FileUtil.mkdirs(dir);
        }
    }

    /**
     * A null context counts as interactive, so onResume and onWakeUp go ahead in that case.
     */
    private boolean isDeviceInteractive(Context context) {
        if (context == null) {
            return true;
        }

        // Treated as interactive when the power manager can't be queried
        boolean isInteractive = true;
        try {
            // A null PowerManager throws here, is caught, and leaves the default true.
            isInteractive = getPowerManager().isInteractive();
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "isDeviceInteractive: ", e);
        }
        EffectEngineLog.logInfo(TAG, "isDeviceInteractive: " + isInteractive);
        return isInteractive;
    }

    /**
     * Empty string when no root has been built.
     */
    public String checkBitmapIsNormal() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.checkBitmapIsNormal();
        }
        return "";
    }

    /**
     * 0 when there is no root; the value is logged either way, as in checkMemoryPeak.
     */
    public int checkMemory() {
        int memoryTotalSize = 0;
        if (mEngineWidgetRoot != null) {
            memoryTotalSize = mEngineWidgetRoot.checkMemory();
        }
        EffectEngineLog.logInfo(TAG, "memoryTotalSize: " + memoryTotalSize);
        return memoryTotalSize;
    }

    public int checkMemoryPeak() {
        int memoryPeakTotalSize = 0;
        if (mEngineWidgetRoot != null) {
            memoryPeakTotalSize = mEngineWidgetRoot.checkMemoryPeak();
        }
        EffectEngineLog.logInfo(TAG, "memoryPeakTotalSize: " + memoryPeakTotalSize);
        return memoryPeakTotalSize;
    }

    /**
     * Reports the current root, possibly null, to onWidgetAttached before releasing it. Clearing
     * mBundle makes onResourceLoaded a no-op until the bundle is set again. An exception part-way
     * through is only logged, so fields after the failing step keep their old values.
     */
    @Override
    public void cleanUp() {
        try {
            EngineCallbacks.onWidgetAttached(mEngineWidgetRoot);
            mBundle = null;
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.cleanUp();
                mEngineWidgetRoot = null;
            }
            if (mPadRootController != null) {
                mPadRootController.cleanUp();
                mPadRootController = null;
            }
            // System.gc only asks the runtime to collect; it does not force it.
            System.gc();
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "cleanUp", e);
        }
    }

    public String getEngineResourceVersion() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getEngineResourceVersion();
        }
        return "";
    }

    public String getEngineVersion() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getEngineVersion();
        }
        return "";
    }

    /**
     * false when no root exists; otherwise the root checks the tag set, id and path.
     */
    public boolean getIsExist(Set<String> widgetTagSet, String oppoWidgetId,
            String oppoWidgetPath) {
        EffectEngineLog.logInfo(TAG, "EngineWrapper:mEngineWidgetRoot=" + mEngineWidgetRoot);

        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getIsExist(widgetTagSet, oppoWidgetId, oppoWidgetPath);
        }
        return false;
    }

    /**
     * The same bundle that onResourceLoaded fills with "notification" and cleanUp sets to null, so
     * callers may get null.
     */
    @Override
    public Bundle getKeyguardStates() {
        return mBundle;
    }

    public String getLatestEditInfo() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getLatestEditInfo();
        } else {
            return "";
        }
    }

    /**
     * Builds a placeholder RemoteViews whose text and tap targets depend on useStat.
     * widgetMessageBean must not be null, because its widgetId is read unconditionally.
     */
    @Override
    public RemoteViews getThemeWidgetView(int useStat, int themType, String resId, String name,
            String widgetPath, WidgetMessageBean widgetMessageBean) {
        EffectEngineLog.logInfo(TAG,
                "getThemeWidgetView, useStat = " + useStat + ", widgetType = " + themType
                        + ", resId = " + resId + ", pkgId = " + name);
        // The 2x2 default covers themType 1 and any other value, e.g. 0 or 7; only 2 and 3 choose
        // the larger layouts.
        int layoutId = R.layout.layout_lock_widget_2x2;
        if (1 == themType) {
            layoutId = R.layout.layout_lock_widget_2x2;
        } else if (2 == themType) {
            layoutId = R.layout.layout_lock_widget_4x2;
        } else if (3 == themType) {
            layoutId = R.layout.layout_lock_widget_4x4;
        }
        // These extras reach root_layout through setBundle under the method name "addWidgetView";
        // widgetId + "" turns the id into a string.
        final Bundle extras = new Bundle();
        extras.putInt("useStat", useStat);
        extras.putString("pkgId", name);
        extras.putString("resId", resId);
        extras.putString("widgetExtra", widgetPath);
        extras.putString("widgetId", widgetMessageBean.widgetId + "");
        extras.putInt("themType", themType);

        final RemoteViews rv = new
                RemoteViews(mContext.getPackageName(), layoutId);
        rv.setBundle(R.id.root_layout, "addWidgetView", extras);
        String title;
        String butTitle;
        // Each useStat picks a title/button string pair. Shared pairs: 403 and 1002, and 1004 and
        // 1007. 1001, 1005 and 1006 share button string 06 with different titles. Any unlisted
        // value, e.g. 200, falls to 13/14.
        switch (useStat) {
            case 401:
                title = mContext.getString(R.string.widget_query_01);
                butTitle = mContext.getString(R.string.widget_query_02);
                break;
            case 400:
                title = mContext.getString(R.string.widget_query_03);
                butTitle = mContext.getString(R.string.widget_query_04);
                break;
            case 403:
            case 1002:
                title = mContext.getString(R.string.widget_query_09);
                butTitle = mContext.getString(R.string.widget_query_10);
                break;
            case 1004:
            case 1007:
                title = mContext.getString(R.string.widget_query_05);
                butTitle = mContext.getString(R.string.widget_query_06);
                break;
            case 1001:
                title = mContext.getString(R.string.widget_query_07);
                butTitle = mContext.getString(R.string.widget_query_06);
                break;
            case 1005:
            case 1006:
                title = mContext.getString(R.string.widget_query_11);
                butTitle = mContext.getString(R.string.widget_query_06);
                break;
            default:
                title = mContext.getString(R.string.widget_query_13);
                butTitle = mContext.getString(R.string.widget_query_14);
                break;
        }
        rv.setTextViewText(R.id.widget_tile, title);
        rv.setTextViewText(R.id.widget_button_tile, butTitle);
        rv.setViewVisibility(R.id.widget_button_tile, View.VISIBLE);
        // 1006 and 1007 get text only, with no tap handlers at all.
        if (useStat != 1006 && useStat != 1007) {
            // Default target for tapping the whole widget; only 1004 and 1005 replace it below.
            Intent appIntent = IntentJumpUtils.createWidgetJumpIntent(resId, 100, 16, name);
            Intent dataIntent;
            // Button target: 1002 opens the theme settings action, 1004 and 1005 point both
            // targets at health or weather settings, and any other code, e.g. 401, gets a jump
            // intent built with useStat itself.
            if (useStat == 1002) {
                dataIntent = new Intent();
                dataIntent.setAction("com.vivo.action.theme.themesettings");
            } else if (useStat == 1004) {
                dataIntent = IntentJumpUtils.getHealthSettingsIntent();
                appIntent = IntentJumpUtils.getHealthSettingsIntent();
            } else if (useStat == 1005) {
                dataIntent = IntentJumpUtils.createWeatherSettingsIntent();
                appIntent = IntentJumpUtils.createWeatherSettingsIntent();
            } else {
                dataIntent = IntentJumpUtils.createWidgetJumpIntent(resId, useStat, 16, name);
            }
            try {
                // 1001 builds both intents but attaches neither, so that placeholder does nothing
                // when tapped.
                if (appIntent != null && useStat != 1001) {
                    // The request code is resId parsed as an int, or -1 when it is not numeric,
                    // e.g. "abc" gives -1.
                    rv.setOnClickPendingIntent(R.id.root_layout,
                            PendingIntent.getActivity(mContext, EngineUtils.parseIntOrDefault(resId, -1), appIntent, PendingIntent.FLAG_IMMUTABLE));
                }
                if (dataIntent != null && useStat != 1001) {
                    EffectEngineLog.logInfo(TAG, "buttonIntent:useStat=" + useStat);
                    // A random request code keeps this PendingIntent from matching the root's one
                    // when the two intents compare equal, since the platform reuses PendingIntents
                    // with the same code and an equal intent.
                    rv.setOnClickPendingIntent(R.id.widget_button_tile,
                            PendingIntent.getActivity(mContext, UUID.randomUUID().hashCode(), dataIntent, PendingIntent.FLAG_IMMUTABLE));
                }
            } catch (Exception ex) {
                EffectEngineLog.logError(TAG, "getThemeWidgetView, setOnClickPendingIntent fail, ex:" + ex.getMessage());
            }
        }

        return rv;
    }

    public int getTransparentWidgetCount() {
        int count = 0;
        if (mEngineWidgetRoot != null) {
            count = mEngineWidgetRoot.getTransparentWidgetCount();
        }
        EffectEngineLog.logInfo(TAG, "getTransparentWidgetCount count:" + count);
        return count;
    }

    /**
     * Uses the same 1/2/3 numbering as themType; any other source, e.g. 0, returns null, not an
     * empty string.
     */
    public String getType(int source) {
        switch (source) {
            case 1:
                return "widget_2x2_1";
            case 2:
                return "widget_4x2_1";
            case 3:
                return "widget_4x4_1";
        }
        return null;
    }

    public String getUpdater() {
        String updater = "";
        if (mEngineWidgetRoot != null) {
            updater = mEngineWidgetRoot.getUpdater();
        }
        EffectEngineLog.logInfo(TAG, "updater: " + updater);
        return updater;
    }

    /**
     * With no root, the default is "255", the top of the 8-bit alpha range.
     */
    public String getWidgetBackgroundAlpha() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getWidgetBackgroundAlpha();
        }
        return String.valueOf(255);
    }

    public int getWidgetHeightCellNum() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getWidgetHeightCellNum();
        }
        return 0;
    }

    /**
     * resPath is a JSON string, not a file path; its "widgetName" is looked up among the root's
     * WidgetExtraBean entries. A match returns its subtype, or its type when the subtype is empty;
     * e.g. name "a" with subtype "" and type "t" gives "t". No root, no name or no match gives "".
     */
    public String getWidgetTitle(String resPath) {
        if (TextUtils.isEmpty(resPath)) {
            return "";
        }

        Map thmWidgetExtraMap = EngineUtils.parseJsonToMap(resPath);
        String widgetName = (String) thmWidgetExtraMap.get("widgetName");
        if (TextUtils.isEmpty(widgetName)) {
            return "";
        }

        EffectEngineLog.logInfo(TAG, "getWidgetTitle: " + widgetName);
        if (mEngineWidgetRoot != null) {
            List<WidgetExtraBean> widgetExtraBeanList = mEngineWidgetRoot.getWidgetExtraBeanList();

            if (widgetExtraBeanList != null && widgetExtraBeanList.size() > 0) {
                // The first entry with an equal name wins; later duplicates are never seen.
                for (WidgetExtraBean widgetExtraBean : widgetExtraBeanList) {
                    if (widgetName.equals(widgetExtraBean.getName())) {
                        String subType = widgetExtraBean.getSubtype();
                        if (TextUtils.isEmpty(subType)) {
                            return widgetExtraBean.getType();
                        }
                        return subType;
                    }
                }
            }
        }
        return "";
    }

    /**
     * The overloads chain down with defaults: widgetId "0", then editInfo "", then source 0.
     */
    public View getWidgetView(String fileDir, int widgetWidthCellNum, int widgetHeightCellNum) {
        return getWidgetView(fileDir, widgetWidthCellNum, widgetHeightCellNum, "0");
    }

    @Override
    public View getWidgetView(String fileDir, int widgetWidthCellNum,
            int widgetHeightCellNum, String widgetId) {
        return getWidgetView(fileDir, widgetWidthCellNum, widgetHeightCellNum, widgetId, "");
    }

    public View getWidgetView(String path, int widgetWidthCellNum, int widgetHeightCellNum,
            String widgetId, String editInfo) {
        return getWidgetView(path, widgetWidthCellNum,
                widgetHeightCellNum, widgetId, editInfo, 0);
    }

    /**
     * Returns null on any failure, whether a load fails or an exception is thrown.
     */
    public View getWidgetView(String fileDir, int widgetWidthCellNum, int widgetHeightCellNum,
            String widgetId, String editInfo, int source) {
        try {
            EffectEngineLog.logInfo(TAG, "getEngineView, path:" + fileDir + ", widgetWidthCellNum = "
                    + widgetWidthCellNum + ", widgetHeightCellNum = " + widgetHeightCellNum);
            // Clears the shared static cache before any root is built.
            if (DataStore.cachedList != null) {
                DataStore.cachedList.clear();
            }
            // On tablets the theme name is loaded first and the pad controller is always rebuilt.
            // If loadRoots fails, the failed controller stays assigned and null is returned.
            if (DeviceUtils.isTablet()) {
                ThemeHelper.getInstance().loadThemeName();
                if (mPadRootController != null) {
                    mPadRootController.cleanUp();
                }
                mPadRootController = new PadRootController(mContext, fileDir, this, widgetId);
                if (mPadRootController.loadRoots()) {
                    return mPadRootController.createPadView();
                } else {
                    EffectEngineLog.logInfo(TAG, "getEngineView, null PadRootController");
                }
            } else {
                // The assignment writes back the cached root, or null when loading failed.
                mEngineWidgetRoot = getEngineWidgetRoot(fileDir, widgetWidthCellNum,
                        widgetHeightCellNum, widgetId, editInfo, source);
                if (mEngineWidgetRoot == null) {
                    EffectEngineLog.logInfo(TAG, "getEngineView, null KeyguardRoot");
                } else {
                    // Keyguard views need the current theme name loaded first
                    if (mEngineWidgetRoot != null && !mEngineWidgetRoot.isWidget()) {
                        ThemeHelper.getInstance().loadThemeName();
                    }
                    // isWidget decides between the widget view and the full keyguard view from the
                    // same root.
                    if (mEngineWidgetRoot.isWidget()) {
                        return mEngineWidgetRoot.createWidgetView();
                    } else {
                        return mEngineWidgetRoot.createKeyguardView();
                    }
                }
            }
        } catch (Exception e) {
            String msg = "getEngineView fail!" + e.toString();
            EffectEngineLog.logErrorWithThrowable(TAG, "getKeyguardView ", e);
            EngineCallbacks.onEngineStart(msg);
            EngineCallbacks.onEngineStop(msg);
        }
        return null;
    }

    public int getWidgetWidthCellNum() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getWidgetWidthCellNum();
        }
        return 0;
    }

    public void hiboardQuit() {
        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.hiboardQuit();
        }
    }

    public boolean isBackgroundWidget() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.isBackgroundWidget();
        } else {
            return false;
        }
    }

    public boolean isEditableWidget() {
        if (mEngineWidgetRoot != null) {
            return mEngineWidgetRoot.getIsEditableWidget();
        } else {
            return false;
        }
    }

    /**
     * Without a callback the unlock is not reported anywhere.
     */
    @Override
    public void keyguardDone() {
        if (mCallback != null) {
            EffectEngineLog.logInfo(TAG, "keyguardDone");
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_UNLOCK);
        }
    }

    @Override
    public void notifyFaceUnlockColor(String colorElements) {
        if (mCallback != null) {
            EffectEngineLog.logInfo(TAG, "notifyFaceUnlockColor: " + colorElements);
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_FACE_UNLOCK_COLOR, colorElements);
        }
    }

    @Override
    public void notifyListenGamePadEvent(boolean value) {
        if (mCallback != null) {
            EffectEngineLog.logInfo(TAG, "notifyListenGamePadEvent: " + value);
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_LISTEN_GAME_PAD_EVENT, value);
        }
    }

    /**
     * mIsSleep is cleared only when a root exists.
     */
    public void onExpose() {
        if (mEngineWidgetRoot != null) {
            mIsSleep = false;
            mEngineWidgetRoot.onExpose();
        }
    }

    /**
     * pre_hide_keyguard is checked before reset_pre_hide, and either flag consumes the bundle
     * without forwarding it to the roots. A null bundle throws inside the try and is only logged.
     */
    @Override
    public void onKeyguardInfoChange(Bundle bundle) {
        try {
            if (bundle.getBoolean("pre_hide_keyguard", false)) {
                preHideKeyguard();
                return;
            }
            if (bundle.getBoolean("reset_pre_hide", false)) {
                resetPreHide();
                return;
            }
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.onKeyguardInfoChange(bundle);
            }
            if (mPadRootController != null) {
                mPadRootController.onKeyguardInfoChange(bundle);
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onKeyguardInfoChange", e);
        }
    }

    /**
     * The superclass sees the change before either root.
     */
    @Override
    public void onKeyguardVisibilityChanged(boolean showing) {
        try {
            super.onKeyguardVisibilityChanged(showing);
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.onKeyguardVisibilityChanged(showing);
            }
            if (mPadRootController != null) {
                mPadRootController.onKeyguardVisibilityChanged(showing);
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onKeyguardVisibilityChanged", e);
        }
    }

    /**
     * updateScaleFlag runs before the idle check, whichever branch is taken.
     */
    public void onPause(boolean isTransition, boolean isHideOtherWindows) {
        EffectEngineLog.logInfo(TAG, "onPause");
        try {
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.updateScaleFlag();
                // A root that is not idle is put to sleep instead of paused. mIsSleep records this
                // so that onResume with wallpaperChanged wakes it up rather than resuming it; a
                // later pause supersedes the sleep.
                if (mEngineWidgetRoot.isIdleTime()) {
                    mEngineWidgetRoot.onPause();
                    mIsSleep = false;
                    // isHideOtherWindows has an effect only on the idle path, after onPause.
                    if (isHideOtherWindows) {
                        mEngineWidgetRoot.resetLauncherAnimationIntercepted();
                    }
                } else {
                    mEngineWidgetRoot.onSleep();
                    mIsSleep = true;
                }
            }
            if (mPadRootController != null) {
                mPadRootController.onPause();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onPause", e);
        }
    }

    /**
     * The superclass resets first, then each root that exists.
     */
    @Override
    public void onReset(boolean restart) {
        try {
            super.onReset(restart);
            EffectEngineLog.logInfo(TAG, "onReset " + restart);
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.onReset(restart);
            }
            if (mPadRootController != null) {
                mPadRootController.onReset(restart);
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onReset", e);
        }
    }

    /**
     * On tablets a portrait root overrides a landscape one. For example, land 3 and portrait 5
     * store 5; with neither root present, 0 is stored.
     */
    @Override
    public void onResourceLoaded() {
        // Does nothing until a root (or the pad controller) and mBundle exist.
        if ((mEngineWidgetRoot != null || mPadRootController != null) && mBundle != null) {
            EffectEngineLog.logInfo(TAG, "onResourceLoaded");
            int notification;
            if (mPadRootController != null) {
                notification = 0;
                EngineWidgetRoot land = mPadRootController.getLandRoot();
                if (land != null) {
                    notification = (int) land.getVariableNumber("notification");
                }
                EngineWidgetRoot portrait = mPadRootController.getPortraitRoot();
                if (portrait != null) {
                    notification = (int) portrait.getVariableNumber("notification");
                }
            } else {
                notification = (int) mEngineWidgetRoot.getVariableNumber("notification");
            }
            mBundle.putInt("notification", notification);
        }
    }

    /**
     * With both flags false the root only gets its scale, animation and update checks; its own
     * onResume is not called.
     */
    @Override
    public void onResume() {
        onResume(false, false);
    }

    /**
     * Nothing runs while the screen is not interactive. For example, isTransition true,
     * wallpaperChanged true and mIsSleep true calls onResume and then onWakeUp; with mIsSleep
     * false it calls onResume twice.
     */
    public void onResume(boolean isTransition, boolean wallpaperChanged) {
        EffectEngineLog.logInfo(TAG, "onResume");
        try {
            if (!isDeviceInteractive(mContext)) {
                EffectEngineLog.logError(TAG, "onResume ,but screen is not interactive");
                return;
            }
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.updateScaleFlag();
                mEngineWidgetRoot.controlHiboardAnimationStatus(isTransition, wallpaperChanged);
                if (isTransition) {
                    mEngineWidgetRoot.onResume();
                }
                if (wallpaperChanged) {
                    if (mIsSleep) {
                        mIsSleep = false;
                        mEngineWidgetRoot.onWakeUp();
                    } else {
                        mEngineWidgetRoot.onResume();
                    }
                }

                // The root's engine version is parsed as an int, with -1 when it is not numeric,
                // and passed on to decide whether widgets need updating.
                IntentJumpUtils.updateWidgetsIfNeeded(mContext, EngineUtils.parseIntOrDefault(mEngineWidgetRoot.getEngineVersion(), -1));
            }
            // The pad controller resumes whatever the flags are.
            if (mPadRootController != null) {
                mPadRootController.onResume();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onResume ", e);
        }
    }

    @Override
    public void onScreenTurnedOff() {
        try {
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.onScreenTurnedOff();
            }
            if (mPadRootController != null) {
                mPadRootController.onScreenTurnedOff();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onScreenTurnedOff", e);
        }
    }

    @Override
    public void onScreenTurnedOn() {
        try {
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.onScreenTurnedOn();
            }
            if (mPadRootController != null) {
                mPadRootController.onScreenTurnedOn();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onScreenTurnedOn", e);
        }
    }

    /**
     * Unlike onPause, this does not set mIsSleep and does not reach the pad controller.
     */
    public void onSleep() {
        EffectEngineLog.logInfo(TAG, "onSleep");
        try {
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.onSleep();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onSleep", e);
        }

    }

    /**
     * Skipped while not interactive; mIsSleep is left as it was.
     */
    public void onWakeUp() {
        EffectEngineLog.logInfo(TAG, "onWakeUp");
        try {
            if (!isDeviceInteractive(mContext)) {
                EffectEngineLog.logError(TAG, "onWakeUp ,but screen is not interactive");
                return;
            }
            if (mEngineWidgetRoot != null) {
                mEngineWidgetRoot.onWakeUp();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onWakeUp ", e);
        }
    }

    public void preHideKeyguard() {
        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.preHideKeyguard();
        }
        if (mPadRootController != null) {
            mPadRootController.preHideKeyguard();
        }
    }

    /**
     * Runs asynchronously on the root's worker thread, so the call returns before the scene is
     * refreshed.
     */
    public void refreshEdgeScene(String sceneInfo, final int status) {
        if (mEngineWidgetRoot != null) {
            // The root is captured when the task is posted, not read again on the worker thread.
            final EngineWidgetRoot root = mEngineWidgetRoot;
            root.getEngineWorkerThread().getHandler().post(() -> root.refreshEdgeScene(sceneInfo, status));
        }
    }

    /**
     * Resumes with both flags even when no root exists, so the pad controller is still resumed.
     */
    public void refreshThemePreview(String info) {
        EffectEngineLog.logInfo(TAG, "refreshThemePreview, editInfo:" + info);

        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.updateEditInfo(info);
        }

        onResume(true, true);
    }

    public void releaseVariableUpdater() {
        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.releaseVariableUpdater();
        }
    }

    public void resetPreHide() {
        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.resetPreHide();
        }
        if (mPadRootController != null) {
            mPadRootController.resetPreHide();
        }
    }

    /**
     * No null check: a root must already exist. The render request makes the new variable value
     * show.
     */
    public void setAllValue(String name, Object obj) {
        mEngineWidgetRoot.getVariables().setProperty(name, obj);
        mEngineWidgetRoot.requestRender();
    }

    public void setSource(int source) {
        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.setSource(source);
        }
    }

    /**
     * Resumes only when a root exists, unlike refreshThemePreview.
     */
    public void setWidgetBackgroundAlpha(String alpha) {
        EffectEngineLog.logInfo(TAG, "setWidgetBackgroundAlpha, alpha:" + alpha);

        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.setWidgetBackgroundAlpha(alpha);
            onResume(true, true);
        }
    }

    public void setWidgetTitle(String widgetTitle) {
        if (mEngineWidgetRoot != null) {
            mEngineWidgetRoot.setWidgetTitle(widgetTitle);
        }
    }

    /**
     * With a callback, the launch is handed over as STATE_START_ACTIVITY; without one, it starts
     * from mContext directly.
     */
    @Override
    public void startActivity(Intent intent) {
        if (mCallback != null) {
            mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_START_ACTIVITY, intent);
        } else {
            EffectEngineLog.logInfo(TAG, "startActivity " + intent);
            mContext.startActivity(intent);
        }

    }
}
