/*
 * Serializable pair of an integer lunar value and its display label.
 */
package com.vivo.effectengine.data;

import java.io.Serializable;

public class LunarBean implements Serializable {
    private int lunarValue;
    /**
     * Starts empty, so the getter returns non-null until a caller sets null.
     */
    private String lunarLabel = "";

    public int getLunarValue() {
        return lunarValue;
    }

    public String getLunarLabel() {
        return lunarLabel;
    }

    public void setLunarValue(int lunarValue) {
        this.lunarValue = lunarValue;
    }

    public void setLunarLabel(String lunarLabel) {
        this.lunarLabel = lunarLabel;
    }
}
