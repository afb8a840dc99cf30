// Stand-in for AndroidX core's ViewCompat.setAccessibilityDelegate (only Google's repository
// serves it): installs an AccessibilityDelegate on a view through the framework delegate.
package accessibility;

import android.view.View;

public final class WidgetAccessibilityUtil {
    private WidgetAccessibilityUtil() {
    }

    public static void setAccessibilityDelegate(View view, AccessibilityDelegate delegate) {
        view.setAccessibilityDelegate(delegate == null ? null : delegate.bridge);
    }
}
