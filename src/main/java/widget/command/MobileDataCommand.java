/*
 * Switches mobile data on, off or to the opposite state through hidden ConnectivityManager methods
 * reached by reflection. onUpdate reads the current state into mobileDataEnabled and publishes it
 * as index 1 or 0. perform then compares the wanted state with that cached value and calls the
 * setter only when they differ.
 */
package widget.command;

import util.EffectEngineLog;
import util.ReflectUtil;

import android.content.Context;
import android.net.ConnectivityManager;

import com.vivo.effectengine.EngineWidgetRoot;

/**
 * The command implement for mobile data control, include:
 * 1. on/off
 * 2. toggle
 * 3. data state(get current state)
 */
public class MobileDataCommand extends BaseCommand {
    private ConnectivityManager connectivityManager;
    private ToggleState setting;
    private boolean mobileDataEnabled;

    public MobileDataCommand(EngineWidgetRoot root, String cmd) {
        super(root, "data_state", "MobileData");
        setting = new ToggleState(cmd);
    }

    /**
     * Fetches the system service once and caches it. It returns false if the context gives none,
     * so both callers then skip their work.
     */
    private boolean ensureConnectivityManager() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) root.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager != null;
    }

    @Override
    protected void perform() {
        if (ensureConnectivityManager()) {
            // With toggle, the target is the opposite of the last read state, so a cached true
            // gives false. A command other than on, off or toggle leaves enabled false and so acts
            // like off.
            boolean enabled = setting.toggle ? !mobileDataEnabled : setting.enabled;
            if (mobileDataEnabled != enabled) {
                // [hide] public void setMobileDataEnabled(boolean), looked up with its primitive
                // parameter type.
                try {
                    connectivityManager.getClass().getMethod("setMobileDataEnabled", boolean.class)
                            .invoke(connectivityManager, enabled);
                } catch (Exception ex) {
                    EffectEngineLog.logErrorWithThrowable("MobileDataCommand", "setMobileDataEnabled", ex);
                }
            }
        }
    }

    @Override
    protected void onUpdate() {
        if (ensureConnectivityManager()) {
            // [hide] public boolean getMobileDataEnabled()
            Object result = ReflectUtil.invokeMethod(connectivityManager, "getMobileDataEnabled");
            // A failed or non-Boolean reflective call is treated as disabled.
            if (result != null && result instanceof Boolean) {
                mobileDataEnabled = (Boolean) result;
            } else {
                mobileDataEnabled = false;
            }
            setIndex(mobileDataEnabled ? 1 : 0);
        }
    }
}
