// Stand-in for AndroidX core's AccessibilityDelegateCompat (only Google's repository serves it):
// a delegate whose node-info hook receives the compat wrapper; set on a view through
// WidgetAccessibilityUtil.
package accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import nodeinfo.AccessibilityNodeInfoCompat;

public class AccessibilityDelegate {
    // The framework's default behaviour, which the overriding delegates build on through super.
    private static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();

    final View.AccessibilityDelegate bridge = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            onInitializeNodeInfo(host, new AccessibilityNodeInfoCompat(info));
        }
    };

    public void onInitializeNodeInfo(View host, AccessibilityNodeInfoCompat info) {
        DEFAULT_DELEGATE.onInitializeAccessibilityNodeInfo(host, info.unwrap());
    }
}
