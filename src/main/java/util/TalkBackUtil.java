package util;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import accessibility.AccessibilityDelegate;
import accessibility.WidgetAccessibilityUtil;

import nodeinfo.AccessibilityNodeInfoCompat;

/**
 * Class: util.TalkBackUtil
 */
public abstract class TalkBackUtil {

    private static final String TAG = "F";
    /**
     * Marks the view clickable, then installs an accessibility delegate that announces it as a
     * clickable view read as title. The anonymous delegate captures title for later use.
     */
    public static void setTalkBackTitle(View view, String title) {
        EffectEngineLog.logDebug(TAG, "updateTalkBack title:" + title);
        view.setClickable(true);
        WidgetAccessibilityUtil.setAccessibilityDelegate(view, new AccessibilityDelegate() {
            @Override
            public void onInitializeNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeNodeInfo(host, info);
                info.setClassName(View.class.getName());
                info.setLongClickable(false);
                info.setClickable(true);
                info.setText(title);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
            }
        });
    }
}
