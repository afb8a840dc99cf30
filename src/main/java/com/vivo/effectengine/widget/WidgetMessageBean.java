/*
 * Holds one widget's message data in public, mutable fields and offers a shallow copy through
 * clone.
 */
package com.vivo.effectengine.widget;

public class WidgetMessageBean implements Cloneable {
    public String source;
    public String right;
    public int type;
    public String useStat;
    public String widgetType;
    public String uuid;
    public String userId;
    public String dependAppNotSupportCode;
    public String widgetExtra;
    public String path;
    public String backgroundAlpha;
    /**
     * Starts at -1 until an id is assigned.
     */
    public int widgetId = -1;
    public String editInfo;
    public String resid;
    public String widgetName;
    public String packageId;

    @Override
    protected WidgetMessageBean clone() throws CloneNotSupportedException {
        // Object.clone copies each field shallowly, which works because the class implements
        // Cloneable.
        return (WidgetMessageBean) super.clone();
    }
}
