/*
 * Holds one time and frame-rate pair read from a VariablePoint element. A missing frameRate
 * attribute gives 0, replacing the 60 default. A failure is only logged; if time cannot be read,
 * neither field changes.
 */
package com.vivo.effectengine;

import org.w3c.dom.Element;
import util.EffectEngineLog;
import util.EngineUtils;

public class VariablePoint {
    protected float frameRate = 60.0f;
    private long time;

    public float getFrameRate() {
        return this.frameRate;
    }

    public long getTime() {
        return this.time;
    }

    public void parse(Element element) {
        try {
            this.time = EngineUtils.getRequiredLongAttribute(element, "time");
            this.frameRate = EngineUtils.getFloatAttribute(element, "frameRate", 0.0f);
        } catch (Throwable e) {
            EffectEngineLog.logError("VariablePoint", "parseElement, Throwable: " + e);
        }
    }
}
