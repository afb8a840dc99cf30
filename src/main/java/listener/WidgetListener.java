package listener;

import com.vivo.effectengine.widgets.ButtonWidget;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import util.EffectEngineLog;

/**
 * Buttons named by another button's listener attribute. They are held weakly, so a released
 * theme drops out on its own.
 */
public final class WidgetListener {
    private static final Set<ButtonWidget> LISTENERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<ButtonWidget, Boolean>()));

    private WidgetListener() {
    }

    /**
     * A null widget (the name matched nothing) is ignored.
     */
    public static void register(ButtonWidget widget) {
        if (widget == null) {
            EffectEngineLog.logWarning("WidgetListener", "register: no such button");
            return;
        }
        LISTENERS.add(widget);
    }
}
