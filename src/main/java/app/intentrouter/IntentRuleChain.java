/*
 * Sets the task's package and class as the intent's explicit component, then runs the registered
 * rules in order. Every matching rule rewrites the same intent in place.
 */
package app.intentrouter;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;

public class IntentRuleChain {
    /**
     * Order matters because each rule's matches sees the intent as changed by earlier rules. For
     * example, a component set by MmsIntentRule is what OverseaIntentRule later tries to resolve.
     */
    private static ArrayList rules = new ArrayList();

    static {
        rules.add(new MmsIntentRule());
        rules.add(new OverseaIntentRule());
        rules.add(new DialerIntentRule());
    }

    /**
     * True for a null task or for an empty package or class name. Such tasks leave the intent
     * without a component and skip all rules.
     */
    private boolean isIncomplete(IntentTask taskDefination) {
        boolean complete = true;
        if (taskDefination == null) {
            return true;
        }
        if (TextUtils.isEmpty(taskDefination.packageName) || TextUtils.isEmpty(taskDefination.className)) {
            complete = false;
        }
        return !complete;
    }

    public void applyRules(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask taskDefination) {
        if (intent == null) {
            return;
        }
        if (engineWidgetRoot == null) {
            return;
        }
        if (!isIncomplete(taskDefination)) {
            intent.setComponent(new ComponentName(taskDefination.packageName, taskDefination.className));
            for (int i = 0; i < rules.size(); i++) {
                IntentRule intentRule = (IntentRule) rules.get(i);
                if (intentRule.matches(intent, engineWidgetRoot, taskDefination)) {
                    intentRule.apply(intent, engineWidgetRoot, taskDefination);
                }
            }
        }
    }
}
