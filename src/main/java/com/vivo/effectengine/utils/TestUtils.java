/*
 * Supplies a fixed test night-mode flag and the widget id that selects it.
 */
package com.vivo.effectengine.utils;

public class TestUtils {
    private static boolean isTestNightMode = false;
    public static final String testWidgetId = "test";

    public static boolean getTestNightMode() {
        return isTestNightMode ? true : false;
    }
}
