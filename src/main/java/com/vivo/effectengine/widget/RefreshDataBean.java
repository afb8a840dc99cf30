/*
 * Plain data holder of string fields describing a widget and its container.
 */
package com.vivo.effectengine.widget;

public class RefreshDataBean {
    public String containerType;
    public String containerWidgetId;
    public String resId;
    public String right;
    public String useStat;
    public String widgetId;
    public String widgetUId;
}
