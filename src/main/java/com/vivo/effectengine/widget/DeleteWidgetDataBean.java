/*
 * Plain data holder pairing a widget id with its removal source.
 */
package com.vivo.effectengine.widget;

public class DeleteWidgetDataBean {
    public int contextwidgetid;
    public String removeSource;
}
