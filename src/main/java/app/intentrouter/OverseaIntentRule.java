/*
 * When EngineUtils.isOverseas() is true, redirects an intent to a replacement package if the
 * task's package is a key in the map and the intent cannot be resolved as built. apply retargets
 * the package, chooses an action and category, clears the explicit component and adopts a resolved
 * one if any.
 */
package app.intentrouter;

import util.EffectEngineLog;
import util.EngineUtils;

import android.content.ComponentName;
import android.content.Intent;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.HashMap;
import java.util.Map;

public class OverseaIntentRule implements IntentRule {
    /**
     * Keys are source packages and values their replacements. Task packages outside these keys
     * never match.
     */
    private static Map packageMap = new HashMap();
    /**
     * Lists packages whose replacement is opened with a specific action instead of a launcher MAIN
     * intent. Only the dialer entry exists.
     */
    private static Map actionMap = new HashMap();

    static {
        packageMap.put("com.android.contacts", "com.google.android.contacts");
        packageMap.put("com.android.dialer", "com.google.android.dialer");
        packageMap.put("com.android.mms", "com.google.android.apps.messaging");
        packageMap.put("com.vivo.email", "com.google.android.gm");
        packageMap.put("com.android.filemanager", "com.google.android.apps.nbu.files");
        packageMap.put("com.android.BBKClock", "com.android.deskclock");
        packageMap.put("com.vivo.browser", "com.android.chrome");
        packageMap.put("com.evmerel.calendar", "com.google.android.calendar");
        packageMap.put("com.android.bbkcalculator", "com.vivo.calculator");
        packageMap.put("com.android.notes", "com.vivo.notes");
        packageMap.put("com.evmerel.appstore", "com.android.vending");
        packageMap.put("com.android.bbksoundrecorder", "com.vivo.soundrecorder");
        actionMap.put("com.android.dialer", "android.intent.action.DIAL");
    }

    @Override
    public boolean matches(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask task) {
        if (EngineUtils.isOverseas() && packageMap.containsKey(task.packageName) && !EngineUtils.canResolveIntent(engineWidgetRoot.getEngineContext(), intent)) {
            return true;
        }
        return false;
    }

    @Override
    public void apply(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask task) {
        EffectEngineLog.logInfo("TaskIntentTierOverseaRule", intent + "do not exist , change to t1");
        intent.setPackage((String) packageMap.get(task.packageName));
        // For the dialer, the task's category is removed. Every other package gets MAIN plus
        // LAUNCHER, and any earlier category stays alongside them.
        if (actionMap.containsKey(task.packageName)) {
            intent.setAction((String) actionMap.get(task.packageName));
            intent.removeCategory(task.category);
        } else {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // Clearing the component lets resolution pick an activity by package, action and category.
        // If nothing resolves, the intent stays implicit with only the package set.
        intent.setComponent(null);
        ComponentName resolveComponent = EngineUtils.resolveComponent(engineWidgetRoot.getEngineContext(), intent);
        if (resolveComponent != null) {
            intent.setComponent(resolveComponent);
        }
    }
}
