/*
 * Builds keyguard and widget views from a layout path and relays lifecycle, screen, visibility,
 * reset and pre-hide events to whatever it has built. On tablets each view request replaces a
 * PadRootController, while on other devices one EngineWidgetRoot is created lazily and reused
 * until cleanUp. Event handlers forward to both holders when each is non-null, so either, both or
 * neither may be active. Outgoing notices such as unlock or start-activity go to the
 * IKeyguardCallback as a state constant plus a payload. Edit-mode and result calls act only on the
 * phone root.
 */
package com.vivo.effectengine.facade;

import report.FfpmReporter;

import util.EngineCallbacks;
import util.DeviceUtils;
import util.EditConfigManager;
import util.EngineUtils;
import util.FileUtil;
import util.EffectEngineLog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.PadRootController;
import com.vivo.effectengine.resourceloader.ThemeHelper;

import java.io.File;

public class FtKeyguardFacade extends BaseKeyguardFacade implements IEditorResultCallback {

    private static final String TAG = "FtKeyguardFacade";
    /**
     * Separate from the base field; the two-argument constructor sets both to the same context,
     * and the no-argument constructor leaves both null.
     */
    private Context mContext;
    /**
     * Phone root, created lazily by getKeyguardRoot and kept until cleanUp; it is null before the
     * first load, after a failed load and after cleanUp.
     */
    private EngineWidgetRoot mKeyguardRoot;
    /**
     * Tablet controller; each tablet view request cleans up the old one and replaces it.
     */
    private PadRootController mPadRootController;
    /**
     * Cached by getPowerManager; a failed or null lookup leaves it null, so the next call tries
     * again.
     */
    private PowerManager mPowerManager;

    /**
     * Leaves the context, callback and roots unset and does not run init.
     */
    public FtKeyguardFacade() {
    }

    public FtKeyguardFacade(Context context, IKeyguardCallback callback) {
        super(context, callback);
        this.mContext = context;
        // Runs after mContext is set, because init reads the engine version from the context.
        init();
    }

    private PowerManager getPowerManager() {
        if (mPowerManager == null) {
            try {
                mPowerManager = (PowerManager) mContext.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
            } catch (Exception e) {
                EffectEngineLog.logErrorWithThrowable(TAG, "getPowerManager: ", e);
            }
        }
        return mPowerManager;
    }

    /**
     * Tags logs and reports with the engine version, then points the static EngineUtils.unlockDir
     * at the fixed unlock directory. Every construction reassigns it to the same value.
     */
    private void init() {
        String version = EngineUtils.getEngineVersion(mContext);
        EffectEngineLog.setExtraInfo(version);
        FfpmReporter.setVersion(version);
        // Make sure the unlock directory exists
        EngineUtils.unlockDir = "/data/bbkcore/unlock/";
        // Created only when absent, so an existing directory and its contents are left alone.
        File file = new File(EngineUtils.unlockDir);
        if (!file.exists()) {
            FileUtil.mkdirs(file);
        }
    }

    /**
     * Returns true when the context is null or when the lookup or the query throws, including a
     * null PowerManager. It feeds only log lines here.
     */
    private boolean isDeviceInteractive(Context context) {
        if (context == null) {
            return true;
        }
        boolean isInteractive = true;
        try {
            isInteractive = getPowerManager().isInteractive();
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "isDeviceInteractive: ", e);
        }
        EffectEngineLog.logInfo(TAG, "isDeviceInteractive: " + isInteractive);
        return isInteractive;
    }

    @Override
    public void startActivity(Intent intent) {
        // With no callback the request is dropped without notice; keyguardDone, the game-pad
        // notice and the face-unlock colour follow the same rule.
        if (this.mCallback != null) {
            EffectEngineLog.logInfo(TAG, "startActivity " + intent);
            // The intent is passed as the second argument.
            this.mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_START_ACTIVITY, intent);
        }
    }

    @Override
    public void keyguardDone() {
        if (this.mCallback != null) {
            EffectEngineLog.logInfo(TAG, "keyguardDone");
            // Sent with no payload.
            this.mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_UNLOCK);
        }
    }

    @Override
    public void notifyListenGamePadEvent(boolean listen) {
        if (this.mCallback != null) {
            EffectEngineLog.logInfo(TAG, "notifyListenGamePadEvent: " + listen);
            // The flag is the payload.
            this.mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_LISTEN_GAME_PAD_EVENT, listen);
        }
    }

    @Override
    public void notifyFaceUnlockColor(String color) {
        if (this.mCallback != null) {
            EffectEngineLog.logInfo(TAG, "notifyFaceUnlockColor: " + color);
            // The color string is the payload.
            this.mCallback.onKeyguardStateChange(IKeyguardCallback.STATE_FACE_UNLOCK_COLOR, color);
        }
    }

    /**
     * Returns -1 for an empty path or on a tablet. Otherwise it builds a throwaway root with an
     * empty Bundle, reads its page count and cleans that root up, leaving mKeyguardRoot untouched.
     */
    public int getPageCount(String xmlPath) {
        EffectEngineLog.logDebug(TAG, "getPageCount: path=" + xmlPath);
        if (TextUtils.isEmpty(xmlPath)) {
            return -1;
        }
        if (DeviceUtils.isTablet()) {
            return -1;
        }
        EngineWidgetRoot widgetRoot = new EngineWidgetRoot(mContext, xmlPath, this, false, false,
                new Bundle());
        int pageCount = widgetRoot.getPageCount();
        EffectEngineLog.logDebug(TAG, "getPageCount: " + pageCount);
        widgetRoot.cleanUp();
        return pageCount;
    }

    /**
     * Builds the root once and returns the cached one after that, so a later call with another
     * path, size or widgetId gets the first root unchanged. If loadWidgets fails, the field goes
     * back to null and the next call retries. Being synchronized on the instance, racing calls to
     * either overload cannot each build a root.
     */
    private synchronized EngineWidgetRoot getKeyguardRoot(String path, int width, int height,
            String widgetId) {
        if (this.mKeyguardRoot == null) {
            this.mKeyguardRoot = new EngineWidgetRoot(this.mContext, path, this, false, false,
                    width, height, widgetId);
            if (this.mKeyguardRoot.loadWidgets()) {
                this.mKeyguardRoot.initRoot();
            } else {
                this.mKeyguardRoot = null;
            }
        }
        return this.mKeyguardRoot;
    }

    /**
     * Follows the same lazy, retry-on-failure rule as the size-based overload and shares the same
     * field, so whichever overload succeeds first decides the root.
     */
    private synchronized EngineWidgetRoot getKeyguardRoot(String xmlPath, Bundle bundle) {
        if (this.mKeyguardRoot == null) {
            this.mKeyguardRoot = new EngineWidgetRoot(this.mContext, xmlPath, this, false, false,
                    bundle);
            if (this.mKeyguardRoot.loadWidgets()) {
                this.mKeyguardRoot.initRoot();
            } else {
                this.mKeyguardRoot = null;
            }
        }
        return this.mKeyguardRoot;
    }

    @Override
    public Bundle getKeyguardStates() {
        return this.mBundle;
    }

    @Override
    public View getKeyguardView(String xmlPath) {
        // Passes an empty Bundle, so the starting page falls back to 0.
        return getKeyguardView(xmlPath, new Bundle());
    }

    /**
     * Returns the tablet controller's view or the cached phone root's keyguard view, or null when
     * loading fails or anything throws.
     */
    public View getKeyguardView(String xmlPath, Bundle bundle) {
        try {
            EffectEngineLog.logInfo(TAG, "===getKeyguardView===" + "isScreenOn:"
                    + isDeviceInteractive(mContext));
            EffectEngineLog.logInfo(TAG, "getEngineView, path:  " + xmlPath);
            // Theme name is loaded before either branch builds a view.
            ThemeHelper.getInstance().loadThemeName();
            // Unlike the cached phone root, the tablet branch cleans up any previous controller
            // and builds a new one on every call.
            if (DeviceUtils.isTablet()) {
                if (mPadRootController != null) {
                    mPadRootController.cleanUp();
                }
                mPadRootController = new PadRootController(mContext, xmlPath, this);
                if (mPadRootController.loadRoots()) {
                    return mPadRootController.createPadView();
                }
                EffectEngineLog.logInfo(TAG, "getEngineView, null PadRootController");
                return null;
            }
            // If a root already exists, the path and bundle are not used to rebuild it; only the
            // page id below is applied.
            EngineWidgetRoot widgetRoot = getKeyguardRoot(xmlPath, bundle);
            if (widgetRoot == null) {
                EffectEngineLog.logInfo(TAG, "getEngineView, null KeyguardRoot");
                return null;
            }
            // The page id comes from the caller's Bundle and defaults to 0; for example,
            // CURRENT_PAGEID=2 makes page 2 current before the view is created.
            int currentId = bundle.getInt(EditorConstants.CURRENT_PAGEID, 0);
            widgetRoot.setCurrentPageId(currentId);
            return widgetRoot.createKeyguardView();
        } catch (Exception e) {
            String errorInfo = "getEngineView fail!" + e.toString();
            EffectEngineLog.logErrorWithThrowable(TAG, "getKeyguardView ", e);
            EngineCallbacks.onEngineStart(errorInfo);
            EngineCallbacks.onEngineStop(errorInfo);
        }
        return null;
    }

    @Override
    public View getWidgetView(String xmlPath, int width, int height, String widgetId) {
        try {
            EffectEngineLog.logInfo(TAG, "getEngineView, path:" + xmlPath
                    + ", widgetWidthCellNum = " + width + ", widgetHeightCellNum = " + height);
            ThemeHelper.getInstance().loadThemeName();
            if (DeviceUtils.isTablet()) {
                if (mPadRootController != null) {
                    mPadRootController.cleanUp();
                }
                mPadRootController = new PadRootController(mContext, xmlPath, this, widgetId);
                if (mPadRootController.loadRoots()) {
                    return mPadRootController.createPadView();
                }
                EffectEngineLog.logInfo(TAG, "getEngineView, null PadRootController");
                return null;
            }
            mKeyguardRoot = getKeyguardRoot(xmlPath, width, height, widgetId);
            if (mKeyguardRoot == null) {
                EffectEngineLog.logInfo(TAG, "getEngineView, null KeyguardRoot");
                return null;
            }
            // When a root is already cached, that root's widget view is returned whatever size is
            // requested now.
            return mKeyguardRoot.createWidgetView();
        } catch (Exception e) {
            String errorInfo = "getEngineView fail!" + e.toString();
            EffectEngineLog.logErrorWithThrowable(TAG, "getKeyguardView ", e);
            EngineCallbacks.onEngineStart(errorInfo);
            EngineCallbacks.onEngineStop(errorInfo);
        }
        return null;
    }

    @Override
    public void onKeyguardVisibilityChanged(boolean visible) {
        try {
            super.onKeyguardVisibilityChanged(visible);
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onKeyguardVisibilityChanged(visible);
            }
            if (mPadRootController != null) {
                mPadRootController.onKeyguardVisibilityChanged(visible);
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onKeyguardVisibilityChanged", e);
        }
    }

    @Override
    public void onScreenTurnedOn() {
        try {
            // When interceptScreenOffEvent returns true, the event stops here and neither holder
            // is told; onResume applies the same check.
            if (EngineUtils.interceptScreenOffEvent(mContext,
                    "onScreenTurnedOn return when screenOff_FtKeyguardFacade", false)) {
                return;
            }
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onScreenTurnedOn();
            }
            if (mPadRootController != null) {
                mPadRootController.onScreenTurnedOn();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onScreenTurnedOn", e);
        }
    }

    @Override
    public void onScreenTurnedOff() {
        try {
            // The interactive state is logged only and does not change what gets forwarded.
            EffectEngineLog.logInfo(TAG, "=====onScreenTurnedOff===" + "isScreenOn：" + isDeviceInteractive(mContext));
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onScreenTurnedOff();
            }
            if (mPadRootController != null) {
                mPadRootController.onScreenTurnedOff();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onScreenTurnedOff", e);
        }
    }

    @Override
    public void onPause() {
        try {
            EffectEngineLog.logInfo(TAG, "===onPause===" + "isScreenOn:"
                    + isDeviceInteractive(mContext));
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onPause();
            }
            if (mPadRootController != null) {
                mPadRootController.onPause();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onPause", e);
        }
    }

    @Override
    public void onReset(boolean reload) {
        try {
            super.onReset(reload);
            EffectEngineLog.logInfo(TAG, "onReset " + reload);
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onReset(reload);
            }
            if (mPadRootController != null) {
                mPadRootController.onReset(reload);
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onReset", e);
        }
    }

    @Override
    public void onResume() {
        EffectEngineLog.logDebug(TAG, "onResume");
        try {
            if (EngineUtils.interceptScreenOffEvent(mContext,
                    "onResume return when screenOff_FtKeyguardFacade", false)) {
                return;
            }
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onResume();
            }
            if (mPadRootController != null) {
                mPadRootController.onResume();
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onResume ", e);
        }
    }

    @Override
    public void onKeyguardInfoChange(Bundle bundle) {
        try {
            // pre_hide_keyguard takes precedence over reset_pre_hide when both are set, and either
            // flag keeps the bundle from reaching the holders. A null bundle throws, and the catch
            // below logs it.
            if (bundle.getBoolean("pre_hide_keyguard", false)) {
                preHideKeyguard();
                return;
            }
            if (bundle.getBoolean("reset_pre_hide", false)) {
                resetPreHide();
                return;
            }
            if (mKeyguardRoot != null) {
                mKeyguardRoot.onKeyguardInfoChange(bundle);
            }
            if (mPadRootController != null) {
                mPadRootController.onKeyguardInfoChange(bundle);
            }
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "onKeyguardInfoChange", e);
        }
    }

    @Override
    public void onResourceLoaded() {
        // Does nothing before any holder exists or after cleanUp has cleared mBundle.
        if ((mKeyguardRoot != null || mPadRootController != null) && this.mBundle != null) {
            EffectEngineLog.logInfo(TAG, "onResourceLoaded");
            int HasNotification = 0;
            // With a tablet controller, the portrait root's value replaces the land root's; for
            // example, land 2 and portrait 0 store 0. The land value is kept only when there is no
            // portrait root.
            if (mPadRootController != null) {
                EngineWidgetRoot keyguardRoot = mPadRootController.getLandRoot();
                if (keyguardRoot != null) {
                    HasNotification = (int) keyguardRoot.getVariableNumber("notification");
                }
                keyguardRoot = mPadRootController.getPortraitRoot();
                if (keyguardRoot != null) {
                    HasNotification = (int) keyguardRoot.getVariableNumber("notification");
                }
            } else {
                // Reached only with no tablet controller, so the outer check guarantees
                // mKeyguardRoot is non-null here.
                HasNotification = (int) mKeyguardRoot.getVariableNumber("notification");
            }
            // Stored under "notification" in the Bundle returned by getKeyguardStates.
            this.mBundle.putInt("notification", HasNotification);
        }
    }

    /**
     * Called directly or through onKeyguardInfoChange; it forwards to both holders and does not
     * catch exceptions.
     */
    public void preHideKeyguard() {
        if (mKeyguardRoot != null) {
            mKeyguardRoot.preHideKeyguard();
        }
        if (mPadRootController != null) {
            mPadRootController.preHideKeyguard();
        }
    }

    public void resetPreHide() {
        if (mKeyguardRoot != null) {
            mKeyguardRoot.resetPreHide();
        }
        if (mPadRootController != null) {
            mPadRootController.resetPreHide();
        }
    }

    @Override
    public void cleanUp() {
        try {
            // Runs before the root is released, and runs even when the root is null.
            EngineCallbacks.onWidgetAttached(mKeyguardRoot);
            // From here on, getKeyguardStates returns null and onResourceLoaded does nothing.
            mBundle = null;
            if (mKeyguardRoot != null) {
                mKeyguardRoot.cleanUp();
                mKeyguardRoot = null;
            }
            if (mPadRootController != null) {
                mPadRootController.cleanUp();
                mPadRootController = null;
            }
            // Only requests a collection; the runtime may ignore it.
            System.gc();
        } catch (Exception e) {
            EffectEngineLog.logErrorWithThrowable(TAG, "cleanUp", e);
        }
    }

    @Override
    public void callResult(long id, String type, Object[] param) {
        if (mKeyguardRoot != null) {
            EffectEngineLog.logError(TAG, "callResult msgId:" + id + " msg:" + type);
            mKeyguardRoot.callResult(id, type, param);
        }
    }

    /**
     * Takes effect only once a phone root exists; an earlier call drops the callback.
     */
    public void setEditorCallback(IEditorCallback editorCallback) {
        if (mKeyguardRoot != null) {
            EffectEngineLog.logError(TAG, "setEditorCallback");
            mKeyguardRoot.setEditorCallback(editorCallback);
        }
    }

    /**
     * A non-negative pageId is committed as given, and a negative one commits the root's current
     * page; for example, -1 with page 3 current commits 3. Both are keyed by the root's formatted
     * path hash.
     */
    public void applyEditMode(int pageId) {
        EffectEngineLog.logDebug(TAG, "applyEditMode:" + pageId);
        if (mKeyguardRoot != null) {
            if (pageId >= 0) {
                EditConfigManager.INSTANCE.commitEditConfig(
                        mKeyguardRoot.getFormattedXmlPathHashCode(), pageId);
            } else {
                EditConfigManager.INSTANCE.commitEditConfig(
                        mKeyguardRoot.getFormattedXmlPathHashCode(),
                        mKeyguardRoot.getCurrentPageId());
            }
            EffectEngineLog.logDebug(TAG, "applyEditMode completed");
        }
    }

    /**
     * Drops the temporary edit config for the root's path hash; it does nothing without a phone
     * root.
     */
    public void deleteEditMode() {
        EffectEngineLog.logDebug(TAG, "deleteEditMode");
        if (mKeyguardRoot != null) {
            EditConfigManager.INSTANCE.deleteTempEditConfig(
                    mKeyguardRoot.getFormattedXmlPathHashCode());
            EffectEngineLog.logDebug(TAG, "deleteEditMode completed");
        }
    }

    /**
     * Reports false when no phone root exists.
     */
    public boolean isEdited() {
        if (mKeyguardRoot != null) {
            return mKeyguardRoot.isEdited();
        }
        return false;
    }
}
