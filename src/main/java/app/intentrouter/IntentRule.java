/*
 * Contract for one routing rule: matches tests the intent and its task, and apply rewrites the
 * intent in place.
 */
package app.intentrouter;

import android.content.Intent;

import com.vivo.effectengine.EngineWidgetRoot;

public interface IntentRule {
    boolean matches(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask task);

    void apply(Intent intent, EngineWidgetRoot engineWidgetRoot, IntentTask task);
}
