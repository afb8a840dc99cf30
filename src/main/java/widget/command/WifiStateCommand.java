/*
 * Turns Wi-Fi on or off, or refreshes it in toggle mode, and mirrors the tracker's Wi-Fi state
 * into the command's index. Notifications reach the WifiStateTracker before the base handling, and
 * every perform ends by recomputing the index.
 */
package widget.command;

import android.content.Context;
import android.content.Intent;

import com.vivo.effectengine.EngineWidgetRoot;

import app.connectivity.StateTracker;
import app.connectivity.WifiStateTracker;

class WifiStateCommand extends BaseCommand {
    /**
     * Field initialisers run after the base constructor, so root is already set here.
     */
    private final StateTracker wifiHelper = new WifiStateTracker(root);
    private ToggleState stateConfig;

    public WifiStateCommand(EngineWidgetRoot widgetRoot, String onOffShortcut) {
        super(widgetRoot, "wifi_state", "WifiState");
        onUpdate();
        stateConfig = new ToggleState(onOffShortcut);
    }

    @Override
    public void onNotify(Context context, Intent intent, Object data) {
        wifiHelper.handleIntent(context, intent);
        super.onNotify(context, intent, data);
    }

    @Override
    protected void doPerform() {
        if (stateConfig.toggle) {
            wifiHelper.refresh(root.getContext());
        } else {
            final int state = wifiHelper.resolveState(root.getContext());
            // apply only when the current state differs from the wanted one
            boolean doit = (state == 0 && stateConfig.enabled) || (state == 1 && !stateConfig.enabled);
            if (doit) {
                wifiHelper.applyState(root.getContext(), stateConfig.enabled);
            }
        }
        onUpdate();
    }

    @Override
    protected void onUpdate() {
        final int val = wifiHelper.resolveState(root.getContext());
        int index = 0;
        // Index mapping: state 0 gives 0; state 1 gives 1 if connected, else 2; state 5 gives 3
        // while turning on, else 0; any other state leaves the index unchanged.
        if (val != 0) {
            if (val == 1) {
                setIndex(!((WifiStateTracker) wifiHelper).connected ? 2 : 1);
                return;
            }
            if (val != 5) {
                return;
            }
            if (wifiHelper.isTurningOn()) {
                index = 3;
            }
        }
        setIndex(index);
    }
}
