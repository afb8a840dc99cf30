/*
 * Drives a landscape and a portrait EngineWidgetRoot for a tablet keyguard and builds one
 * PadViewContainer that holds both roots' views. loadRoots loads and initializes the landscape
 * root first, then the portrait root. Lifecycle and keyguard events are forwarded to whichever
 * roots are still non-null, landscape before portrait. cleanUp and a failed load set roots to
 * null, and forwarding skips those roots afterwards.
 */
package com.vivo.effectengine;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.vivo.effectengine.facade.BaseKeyguardFacade;
import com.vivo.effectengine.facade.FtKeyguardFacade;
import com.vivo.effectengine.view.PadViewContainer;
import util.EffectEngineLog;
import util.EngineUtils;

public class PadRootController implements PadViewContainer.Callback {
    private PadViewContainer padView;
    private EngineWidgetRoot portraitRoot;
    private EngineWidgetRoot landRoot;
    private Context context;

    /**
     * The two roots differ only in the fifth constructor argument and in which pad flag is set on
     * them.
     */
    public PadRootController(Context context, String pkgName,
                             BaseKeyguardFacade keyguard, String mode) {
        this.context = context;
        landRoot = new EngineWidgetRoot(context, pkgName, keyguard, true,
                true, mode);
        landRoot.setPadLandRoot(true);
        portraitRoot = new EngineWidgetRoot(context, pkgName, keyguard, true,
                false, mode);
        portraitRoot.setPadPortraitRoot(true);
    }

    /**
     * Uses the mode "pad".
     */
    public PadRootController(Context context, String pkgName,
                             FtKeyguardFacade keyguard) {
        this(context, pkgName, keyguard, "pad");
    }

    /**
     * Setting each root to null after cleanUp makes a second call do nothing.
     */
    public void cleanUp() {
        if (this.landRoot != null) {
            this.landRoot.cleanUp();
            this.landRoot = null;
        }
        if (this.portraitRoot != null) {
            this.portraitRoot.cleanUp();
            this.portraitRoot = null;
        }
    }

    /**
     * Both roots must still be non-null, as they are after a successful loadRoots and before
     * cleanUp. Each call builds a new container and replaces padView.
     */
    public View createPadView() {
        padView = new PadViewContainer(context);
        EngineUtils.disableNightMode(padView);
        padView.setCallback(this);
        padView.setLandView(landRoot.getBasekeyguardView());
        padView.setPortraitView(
                portraitRoot.getBasekeyguardView());
        padView.initView();
        return padView;
    }

    /**
     * Screen-change callback from the container; it does nothing here.
     */
    @Override
    public void onScreenChange(boolean isLand) {
    }

    public EngineWidgetRoot getLandRoot() {
        return landRoot;
    }

    public EngineWidgetRoot getPortraitRoot() {
        return portraitRoot;
    }

    /**
     * Returns true only when both roots load and initialize. If the portrait root fails, the
     * landscape root is cleaned up and set to null. If the landscape root fails, it is set to null
     * without cleanUp and the portrait root is left alone. After a failure, the null checks make
     * any later call return false.
     */
    public boolean loadRoots() {
        if (context == null) {
            EffectEngineLog.logError("PadRootController",
                    "return for context null");
            return false;
        }
        if (landRoot == null) {
            EffectEngineLog.logError("PadRootController",
                    "land widget null");
            return false;
        }
        if (portraitRoot == null) {
            EffectEngineLog.logError("PadRootController",
                    "portrait widget null");
            return false;
        }
        if (landRoot.loadWidgets()
        ) {
            landRoot.initRoot();
            if (portraitRoot.loadWidgets()
            ) {
                portraitRoot.initRoot();
            } else {
                landRoot.cleanUp();
                landRoot = null;
                EffectEngineLog.logInfo("PadRootController",
                        "getPadView , null portrait Wiget");
                return false;
            }
        } else {
            landRoot = null;
            EffectEngineLog.logInfo("PadRootController",
                    "getPadView , null landWiget");
            return false;
        }
        return true;
    }

    /**
     * Like the forwarding methods below it, passes the event to each remaining root, landscape
     * first.
     */
    public void onKeyguardInfoChange(Bundle data) {
        if (landRoot != null) {
            landRoot.onKeyguardInfoChange(data);
        }
        if (portraitRoot != null) {
            portraitRoot.onKeyguardInfoChange(data);
        }
    }

    public void onKeyguardVisibilityChanged(boolean visible) {
        if (landRoot != null) {
            landRoot.onKeyguardVisibilityChanged(visible);
        }
        if (portraitRoot != null) {
            portraitRoot.onKeyguardVisibilityChanged(visible);
        }
    }

    public void onPause() {
        if (landRoot != null) {
            landRoot.onPause();
        }
        if (portraitRoot != null) {
            portraitRoot.onPause();
        }
    }

    public void onReset(boolean show) {
        if (landRoot != null) {
            landRoot.onReset(show);
        }
        if (portraitRoot != null) {
            portraitRoot.onReset(show);
        }
    }

    public void onResume() {
        if (landRoot != null) {
            landRoot.onResume();
        }
        if (portraitRoot != null) {
            portraitRoot.onResume();
        }
    }

    public void onScreenTurnedOff() {
        if (landRoot != null) {
            landRoot.onScreenTurnedOff();
        }
        if (portraitRoot != null) {
            portraitRoot.onScreenTurnedOff();
        }
    }

    public void onScreenTurnedOn() {
        if (landRoot != null) {
            landRoot.onScreenTurnedOn();
        }
        if (portraitRoot != null) {
            portraitRoot.onScreenTurnedOn();
        }
    }

    public void preHideKeyguard() {
        if (landRoot != null) {
            landRoot.preHideKeyguard();
        }
        if (portraitRoot != null) {
            portraitRoot.preHideKeyguard();
        }
    }

    public void resetPreHide() {
        if (landRoot != null) {
            landRoot.resetPreHide();
        }
        if (portraitRoot != null) {
            portraitRoot.resetPreHide();
        }
    }
}
