/*
 * Rewrites a dialer intent to target the contacts package when the contacts package's meta-data
 * marks the two as combined and the intent as built cannot be resolved. matches checks those three
 * conditions. apply swaps the package but keeps the task's class name, then adopts a resolved
 * component if one is found.
 */
package app.intentrouter;

import util.EffectEngineLog;
import util.EngineUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.HashMap;
import java.util.Map;

public class DialerIntentRule implements IntentRule {
    /**
     * Keys are task packages and values their host packages. Only the dialer key exists, so tasks
     * for any other package never match.
     */
    private static Map contactsPackageMap = new HashMap();

    static {
        contactsPackageMap.put("com.android.dialer", "com.android.contacts");
    }

    /**
     * True only when the integer meta-data read from the contacts package equals 1. A null context
     * gives false before any lookup.
     */
    private boolean isDialerCombined(Context context) {
        return context != null && EngineUtils.getIntMetaData(context.getPackageManager(), "com.android.contacts", "vivo.contacts.combine_contacts_dialer") == 1;
    }

    @Override
    public boolean matches(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask taskDefination) {
        if (isDialerCombined(engineWidgetRoot.getEngineContext()) && contactsPackageMap.containsKey(taskDefination.packageName) && !EngineUtils.canResolveIntent(engineWidgetRoot.getEngineContext(), intent)) {
            return true;
        }
        return false;
    }

    @Override
    public void apply(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask taskDefination) {
        EffectEngineLog.logInfo("TaskIntentDialerConstantRule", intent + "do not exist , change to os4");
        intent.setPackage((String) contactsPackageMap.get(taskDefination.packageName));
        intent.setClassName((String) contactsPackageMap.get(taskDefination.packageName), taskDefination.className);
        ComponentName resolveComponent = EngineUtils.resolveComponent(engineWidgetRoot.getEngineContext(), intent);
        if (resolveComponent != null) {
            intent.setComponent(resolveComponent);
        }
    }
}
