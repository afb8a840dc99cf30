/*
 * When EngineUtils.isOverseas() is true, the task's class name contains "mms" and
 * DefaultSmsAppChecker agrees, the intent's component is replaced by a fixed conversation-list
 * activity.
 */
package app.intentrouter;

import util.EngineUtils;

import android.content.ComponentName;
import android.content.Intent;

import com.vivo.effectengine.EngineWidgetRoot;

import telephony.DefaultSmsAppChecker;

public class MmsIntentRule implements IntentRule {
    @Override
    public boolean matches(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask task) {
        // contains is case-sensitive, so a class name containing only "Mms" does not match.
        if (EngineUtils.isOverseas() && task.className.contains("mms") && DefaultSmsAppChecker.shouldLaunchMms(engineWidgetRoot.getEngineContext())) {
            return true;
        }
        return false;
    }

    @Override
    public void apply(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask task) {
        intent.setComponent(new ComponentName("com.google.android.apps.messaging", "com.google.android.apps.messaging.ui.ConversationListActivity"));
    }
}
