/*
 * Drives the wifi switch for the shared StateTracker logic: queryState and handleIntent turn
 * WifiManager states and broadcasts into the tracker's codes, and applyState performs the switch
 * on the engine worker thread. WIFI_STATE_CHANGED broadcasts feed updateState, which ends a
 * transition and may replay a deferred request. STATE_CHANGE broadcasts update connected and
 * scanning from the attached NetworkInfo, and SCAN_RESULTS can only clear scanning. Enabling wifi
 * resets connectionPhase to 0 and each STATE_CHANGE sets it to 3.
 */
package app.connectivity;

import util.EffectEngineLog;
import util.ReflectUtil;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.vivo.effectengine.EngineWidgetRoot;

public final class WifiStateTracker extends StateTracker {
    private EngineWidgetRoot widgetRoot;
    public boolean scanning = false;
    // Follows the network info of each STATE_CHANGE (NETWORK_STATE_CHANGED) intent.
    public boolean connected = false;
    /**
     * Set to 0 when wifi reports enabled and to 3 on each STATE_CHANGE broadcast; a SCAN_RESULTS
     * broadcast clears scanning only when it is 2.
     */
    private int connectionPhase = 0;

    public WifiStateTracker(EngineWidgetRoot engineWidgetRoot) {
        widgetRoot = engineWidgetRoot;
    }

    /**
     * Maps WifiManager states to tracker codes: disabled gives 0, enabled 1, enabling 2, disabling
     * 3, and any other value, such as the -1 default for a missing extra, gives 4, which
     * resolveState reports as 5.
     */
    private static int mapWifiState(int wifiState) {
        if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
            return 3;
        }
        if (wifiState != WifiManager.WIFI_STATE_DISABLED) {
            return wifiState != WifiManager.WIFI_STATE_ENABLING ? wifiState != WifiManager.WIFI_STATE_ENABLED ? 4 : 1 : 2;
        }
        return 0;
    }

    @Override
    public int queryState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return mapWifiState(wifiManager.getWifiState());
        }
        // Without a WifiManager the state is 4, which resolveState shows as 5.
        return 4;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
            int wifiState = intent.getIntExtra("wifi_state", -1);
            updateState(context, mapWifiState(wifiState));
            if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                scanning = true;
                connectionPhase = 0;
            }
        } else if (!"android.net.wifi.SCAN_RESULTS".equals(intent.getAction())) {
            if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                connectionPhase = 3;
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (networkInfo != null) {
                    connected = networkInfo.isConnected();
                    NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                    // The four in-progress connection states set scanning and return; any other
                    // detailed state falls through and clears it.
                    if (NetworkInfo.DetailedState.SCANNING == detailedState || NetworkInfo.DetailedState.CONNECTING == detailedState || NetworkInfo.DetailedState.AUTHENTICATING == detailedState || NetworkInfo.DetailedState.OBTAINING_IPADDR == detailedState) {
                        if (NetworkInfo.DetailedState.CONNECTED != detailedState) {
                            scanning = true;
                            return;
                        }
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            int phase = connectionPhase;
            // Falls through to clear scanning only when the phase is exactly 2; for any other
            // phase it returns.
            if (phase >= 3 || phase + 1 != 3) {
                return;
            }
        }
        scanning = false;
    }

    @Override
    public void applyState(final Context context, final boolean enabled) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            EffectEngineLog.logError("WifiStateTracker", "null wifiManager");
        } else {
            // The switch runs as a task posted to the engine worker thread's handler at the lowest
            // thread priority, not on the caller's thread.
            widgetRoot.getEngineWorkerThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                    Object apState = ReflectUtil.invokeMethod(wifiManager, "getWifiApState");
                    // A missing or non-Integer result from the reflective call counts as 1, which
                    // skips the hotspot step.
                    int apStateValue = (apState == null || !(apState instanceof Integer)) ? 1 : ((Integer) apState).intValue();
                    // Turn the hotspot off before enabling wifi when it is enabling or enabled.
                    if (enabled && (apStateValue == 12 || apStateValue == 13)) {
                        // Looked up with its declared parameter types, (WifiConfiguration, boolean).
                        try {
                            wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                                    .invoke(wifiManager, null, false);
                        } catch (Exception ex) {
                            EffectEngineLog.logErrorWithThrowable("WifiStateTracker", "setWifiApEnabled", ex);
                        }
                    }
                    // When setWifiEnabled reports failure, the tracker is resynced from a fresh
                    // query; a code of 0 or 1 ends the transition and can run a deferred request.
                    if (!wifiManager.setWifiEnabled(enabled)) {
                        updateState(context, queryState(context));
                    }
                }
            });
        }
    }
}
