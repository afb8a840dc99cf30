package app.updater;

import android.content.Context;
import android.content.Intent;

import com.vivo.effectengine.EngineWidgetRoot;

/**
 * Default updater of full-screen roots. The lock-screen system values (missed calls, unread
 * messages, screen size) are pushed by the host through EngineWidgetRoot.onKeyguardInfoChange, so
 * this updater only takes part in the lifecycle and listens to no source of its own.
 */
public class SystemVariableUpdater extends BaseUpdater {
    private static final String TAG = "SystemVariableUpdater";

    public SystemVariableUpdater(EngineWidgetRoot widgetRoot) {
        super(TAG, widgetRoot.getContext());
    }

    @Override
    public void onNotify(Context context, Intent intent, Object arg) {
    }
}
