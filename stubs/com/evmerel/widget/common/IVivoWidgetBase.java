// Stand-in for the launcher's widget interface (com.evmerel.widget.common.IVivoWidgetBase), which
// the launcher calls on the root view of a hosted app widget. Only the members BaseRelativeLayout
// implements; the launcher is the only caller.
package com.evmerel.widget.common;

import android.os.Bundle;

public interface IVivoWidgetBase {

    /** The launcher's colour key changed (e.g. wallpaper colour). */
    void onWidgetColorChange(String key, Bundle value);

    /** Host state codes: resume, pause, sleep, wake, quit, expose… */
    void onWidgetStateChange(int state, Bundle bundle);

    /** The app-widget id the launcher placed this view under. */
    void updateWidgetId(int widgetId);

    /** JSON of the long-press shortcuts the launcher shows for this widget, or null. */
    String getWidgetDeepShortcutsData();
}
