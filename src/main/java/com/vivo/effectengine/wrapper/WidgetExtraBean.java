package com.vivo.effectengine.wrapper;

/**
 * A widget's extra data, read with Gson from the launcher's widgetExtra JSON. Absent keys stay
 * null.
 */
public class WidgetExtraBean {
    private String id;
    private String name;
    private String type;
    private String subtype;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }
}
