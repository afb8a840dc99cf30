// Stand-in for AndroidX core's AccessibilityNodeInfoCompat (only Google's repository serves it):
// wraps the framework AccessibilityNodeInfo and forwards the setters the engine calls.
package nodeinfo;

import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityNodeInfoCompat {
    // The extras key accessibility services read a node's role description from.
    private static final String ROLE_DESCRIPTION_KEY = "AccessibilityNodeInfo.roleDescription";
    private final AccessibilityNodeInfo info;

    public AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public AccessibilityNodeInfo unwrap() {
        return info;
    }

    public void setRoleDescription(CharSequence roleDescription) {
        info.getExtras().putCharSequence(ROLE_DESCRIPTION_KEY, roleDescription);
    }

    public void setClassName(CharSequence className) {
        info.setClassName(className);
    }

    public void setClickable(boolean clickable) {
        info.setClickable(clickable);
    }

    public void setLongClickable(boolean longClickable) {
        info.setLongClickable(longClickable);
    }

    public void setText(CharSequence text) {
        info.setText(text);
    }

    public void addAction(AccessibilityNodeInfo.AccessibilityAction action) {
        info.addAction(action);
    }
}
