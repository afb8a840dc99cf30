/*
 * Static hooks for engine lifecycle, widget and error events. Every method body here is empty, so
 * calling any of them has no effect.
 */
package util;

import com.vivo.effectengine.EngineWidgetRoot;

public abstract class EngineCallbacks {

    public static void onEngineStart(String resolution) {

    }

    public static void onEngineStop(String resolution) {

    }

    public static void onEngineReset() {

    }

    public static void onEngineError(String errorCode) {

    }

    public static void onWidgetAttached(EngineWidgetRoot root) {

    }

    public static void onWidgetsLoaded() {

    }

    public static void reportError(String errorInfo) {

    }

    public static void reportRenderError(String errorInfo) {

    }
}
