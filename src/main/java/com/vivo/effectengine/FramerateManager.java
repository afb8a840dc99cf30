/*
 * Decides when a render loop may draw and how long it may sleep. The effective rate is the highest
 * rate held by any token in a FramerateTokenList, capped at 60. An optional VariableFramerate
 * curve can lower it, and it is forced to zero while paused; one of those tokens follows the
 * battery state. Callers must call updateCurrentTime before shouldRender and getNextDelay, which
 * read that snapshot, and markRun after drawing. getNextDelay returns the shorter of the frame
 * interval and the soonest delay any registered widget reports. acquireRun and releaseRun keep a
 * count that keeps the loop out of its idle mode.
 */
package com.vivo.effectengine;

import android.os.SystemClock;

import com.vivo.effectengine.widgets.FramerateControllerWidget;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import util.EffectEngineLog;
import util.EngineUtils;

public class FramerateManager {
    /**
     * Set by loadFrameRate and only returned by getFrameRate; the frame interval here comes from
     * the tokens instead.
     */
    private float frameRate;
    /**
     * Last effective rate seen by hasDroppedToLowFramerate; it starts at 0.
     */
    private float lastFramerate;
    private final BatteryFramerateState batteryState;
    /**
     * The currentTime snapshot taken at the last markRun.
     */
    private long lastRunTime;
    /**
     * Milliseconds of SystemClock.elapsedRealtime taken at the last updateCurrentTime;
     * shouldRender and getNextDelay use this snapshot, not the live clock.
     */
    private long currentTime;
    /**
     * acquireRun calls minus releaseRun calls, held at zero or above.
     */
    private int runningWidgetCount;
    private final ArrayList widgets;
    private final FramerateTokenList tokenList;
    private VariableFramerate variableFramerate;
    public boolean paused;

    public FramerateManager() {
        // tokenList must be assigned before batteryState, because the BatteryFramerateState
        // constructor calls createToken, which uses tokenList.
        tokenList = new FramerateTokenList();
        batteryState = new BatteryFramerateState();
        widgets = new ArrayList();
        runningWidgetCount = 0;
    }

    /**
     * Returns the smallest delay any widget reports for now, or Long.MAX_VALUE when no widget is
     * registered.
     */
    private long getNextWidgetDelay(long now) {
        long minVal = Long.MAX_VALUE;
        Iterator it = widgets.iterator();
        while (it.hasNext()) {
            FramerateControllerWidget widget =
                    (FramerateControllerWidget) it.next();
            long delay = widget.getNextDelay(now);
            if (delay < minVal) {
                minVal = delay;
            }
        }
        return minVal;
    }

    /**
     * Converts frames per second to whole milliseconds per frame, truncating: 60 gives 1000/60 =
     * 16.67, stored as 16. A rate of 0 (paused, or no token set) gives Long.MAX_VALUE, so
     * shouldRender stays false.
     */
    private long getFrameInterval() {
        float framerate = getEffectiveFramerate();
        return framerate == 0 ? Long.MAX_VALUE :
                (long) (1000f / framerate);
    }

    /**
     * With a curve loaded, the lower of the curve and the token maximum wins; for example, a token
     * maximum of 60 and a curve value of 24 give 24.
     */
    private float getBaseFramerate() {
        return variableFramerate == null ? tokenList.getMaxFramerate() :
                Math.min(variableFramerate.getFrameRate(), tokenList.getMaxFramerate());
    }

    public void acquireRun(String tag) {
        EffectEngineLog.logInfo("FramerateManager", "acquireRun, " + tag);
        this.runningWidgetCount++;
    }

    public void addWidget(FramerateControllerWidget widget) {
        this.widgets.add(widget);
    }

    /**
     * For example, a frame interval of 16 and a widget delay of 5 give 5; with no widgets and a
     * rate of 0 the result is Long.MAX_VALUE.
     */
    public long getNextDelay() {
        return Math.min(getFrameInterval(),
                getNextWidgetDelay(this.currentTime));
    }

    public FramerateTokenList.FramerateToken createToken(String name) {
        return tokenList.createToken(name);
    }

    public long updateCurrentTime() {
        this.currentTime = SystemClock.elapsedRealtime();
        return this.currentTime;
    }

    public float getEffectiveFramerate() {
        return paused ? 0f : getBaseFramerate();
    }

    public float getFrameRate() {
        return this.frameRate;
    }

    /**
     * Returns 1000 only when the caller says idle and no run is held; one outstanding acquireRun
     * forces 1.
     */
    public int getIdleInterval(boolean isIdle) {
        return isIdle && runningWidgetCount == 0 ? 1000 : 1;
    }

    public void loadFrameRate(Element element) {
        this.frameRate = EngineUtils.getFloatAttribute(element,
                "frameRate", 0);
    }

    public boolean isIdle(boolean isIdle) {
        return isIdle && this.runningWidgetCount == 0;
    }

    public void loadBatteryFramerates(Element element) {
        this.batteryState.loadFramerates(element);
    }

    /**
     * When no VariableFramerate child exists, any curve loaded earlier is kept.
     */
    public void loadVariableFramerate(Element element) {
        Element child = EngineUtils.findChildIgnoreCase(element,
                "VariableFramerate");
        if (child != null) {
            variableFramerate = new VariableFramerate();
            variableFramerate.loadPoints(child);
        }
    }

    /**
     * True only on a change from above 1 to below 1. For example, 30 to 0 on pause returns true,
     * and a second call at 0 returns false because lastFramerate was updated. A rate of exactly 1
     * counts as neither side.
     */
    public boolean hasDroppedToLowFramerate() {
        boolean ret = false;
        float curFramerate = getEffectiveFramerate();
        if (lastFramerate != curFramerate) {
            if (lastFramerate > 1 && curFramerate < 1) {
                ret = true;
            }
            lastFramerate = curFramerate;
        }
        return ret;
    }

    public boolean setBatteryState(String state) {
        return this.batteryState.updateState(state);
    }

    /**
     * For example, currentTime 1000, lastRunTime 984 and an interval of 16 give 16 >= 16, so it
     * renders.
     */
    public boolean shouldRender() {
        return (this.currentTime - this.lastRunTime) >= getFrameInterval();
    }

    public void setPaused(boolean b) {
        this.paused = b;
    }

    public void markRun() {
        this.lastRunTime = this.currentTime;
    }

    /**
     * An extra release is logged and the count is clamped back to zero instead of going negative.
     */
    public void releaseRun(String tag) {
        EffectEngineLog.logInfo("FramerateManager", "releaseRunState, " + tag);
        this.runningWidgetCount--;
        if (this.runningWidgetCount < 0) {
            EffectEngineLog.logError("FramerateManager",
                    "mRunningWidgetNum < 0");
            this.runningWidgetCount = 0;
        }
    }

    public void resetRunningCount() {
        this.runningWidgetCount = 0;
    }

    public void setFramerateListener(
            FramerateTokenList.FramerateListener listener) {
        tokenList.setListener(listener);
    }

    /**
     * Restarts the curve only if one was loaded.
     */
    public void resetVariableFramerate() {
        if (variableFramerate != null) {
            variableFramerate.start();
        }
    }

    /**
     * A non-static inner class, so its constructor can call the outer createToken. It maps a
     * battery state name to one of four loaded rates and publishes that rate through its own
     * token.
     */
    private class BatteryFramerateState {
        private String stateName;
        private float batteryFullFramerate;
        private float batteryLowFramerate;
        private float chargingFramerate;
        private float normalFramerate;
        private float appliedFramerate;
        private final FramerateTokenList.FramerateToken token;

        /**
         * The token is named with this object's default toString.
         */
        public BatteryFramerateState() {
            normalFramerate = 0f;
            token = createToken(toString());
        }

        /**
         * The normal rate defaults to 0. Each state-specific attribute that is missing falls back
         * to the normal rate.
         */
        public void loadFramerates(Element element) {
            normalFramerate = EngineUtils.getFloatAttribute(element,
                    "frameRate", 0f);
            batteryLowFramerate = EngineUtils.getFloatAttribute(element,
                    "frameRateBatteryLow", normalFramerate);
            batteryFullFramerate = EngineUtils.getFloatAttribute(element,
                    "frameRateBatteryFull", normalFramerate);
            chargingFramerate = EngineUtils.getFloatAttribute(element,
                    "frameRateCharging", normalFramerate);
        }

        /**
         * An unknown name, including null, keeps the previous appliedFramerate. The name is
         * compared to the last one with ==, so only the very same String object counts as
         * unchanged. For example, a first call with "Charging" and a charging rate of 30 sets the
         * token to 30 and returns true.
         */
        public boolean updateState(String state) {
            if ("BatteryFull".equals(state)) {
                appliedFramerate = batteryFullFramerate;
            } else if ("Charging".equals(state)) {
                appliedFramerate = chargingFramerate;
            } else if ("BatteryLow".equals(state)) {
                appliedFramerate = batteryLowFramerate;
            } else if ("Normal".equals(state)) {
                appliedFramerate = normalFramerate;
            }
            if (state == this.stateName) {
                return false;
            }
            this.stateName = state;
            this.token.setFramerate(this.appliedFramerate);
            return true;
        }
    }

}
