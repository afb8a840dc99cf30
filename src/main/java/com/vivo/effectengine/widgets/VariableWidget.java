/*
 * Binds a named entry in the root's variable store to an animation, an expression, or an array of
 * Item expressions, recomputing it at init, reset and each visible tick unless constant. Numeric
 * values keep an old_value variable holding the last value that passed the change check, and fire
 * a command trigger once the change from that value reaches the threshold; string values fire on
 * any change. When persistent, values are saved under the widget name and the root's XML path
 * hash, and a saved value read back overrides the computed one. releaseAnimationState holds the
 * root's run state for the animation's duration; a delayed MSG_ANIM_CLEAR releases it, and sleep
 * and wake shift that deadline.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import animation.VariableAnimation;
import app.engine.data.DoubleVariable;
import app.engine.data.StringVariable;
import app.engine.data.VariableStore;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import util.EffectEngineLog;
import util.EngineUtils;
import widget.command.CommandTrigger;

import java.util.List;

import org.w3c.dom.Element;

public class VariableWidget extends BaseWidget {

    private static final String TAG = "VariableWidget";
    private static final String OLD_VALUE = "old_value";
    private static final int MSG_ANIM_CLEAR = 996;
    private static final int MSG_DEBUG_TIME = 997;
    /**
     * Delay in ms before MSG_DEBUG_TIME is sent, after an animation's run state is released while
     * the root is idle.
     */
    private static final long DEBUG_TIME = 30000L;

    private Expression expression;
    private boolean stringType;
    private StringVariable stringVar;
    private StringVariable oldStringVar;
    private DoubleVariable numberVar;
    private DoubleVariable oldNumberVar;
    /**
     * Absolute value of the threshold attribute, default 1; the minimum numeric change from
     * lastValue that fires the listener.
     */
    private double threshold;
    private boolean persistent;
    /**
     * Last value that fired the listener, or the last value seen when there is no listener; null
     * until the first value and after the render thread stops.
     */
    private Double lastValue = null;
    private CommandTrigger listener;
    private VariableType valueType;
    private int size;
    private Expression indexExpression;
    private Expression[] expressions;
    private boolean constant;
    /**
     * True while this widget holds the root run state; set in releaseAnimationState and cleared by
     * MSG_ANIM_CLEAR.
     */
    public boolean animating = false;
    private long animEndTime = 0;
    /**
     * Uptime at onSleep, reset to 0 by onWakeUp; a nonzero value tells onWakeUp how long the sleep
     * lasted.
     */
    private long pauseTime;
    private VariableAnimation variableAnimation;

    public VariableWidget(Element e, EngineWidgetRoot root) {
        super(e, root);
        if (e != null) {
            expression = Expression.build(e.getAttribute("expression"), mRoot);
            indexExpression = Expression.build(e.getAttribute("index"), mRoot);
            threshold = Math.abs(EngineUtils.getFloatAttribute(e, "threshold", 1.0f));
            valueType = VariableType.fromName(e.getAttribute("type"));
            // Only the type "string", in any case, selects string mode; every other type, array
            // types included, uses the double variables.
            stringType = "string".equalsIgnoreCase(e.getAttribute("type"));
            // Only one pair of variables is created, and the other stays null, so every later
            // access first checks stringType.
            if (stringType) {
                stringVar = new StringVariable(mName, root.getVariables());
                oldStringVar = new StringVariable(mName,
                        OLD_VALUE, root.getVariables());
            } else {
                numberVar = new DoubleVariable(mName, root.getVariables());
                oldNumberVar = new DoubleVariable(mName,
                        OLD_VALUE, root.getVariables());
            }
            String vconst = e.getAttribute("const");
            if (!TextUtils.isEmpty(vconst)) {
                // A one-character value counts as true only when it is "1", so "0" gives false; a
                // longer value goes through Boolean.parseBoolean, so "TRUE" gives true and "yes"
                // gives false.
                constant = vconst.length() == 1 ? "1".equals(vconst) : Boolean
                        .parseBoolean(e.getAttribute("const"));
            }
            String vpersist = e.getAttribute("persist");
            if (!TextUtils.isEmpty(vpersist)) {
                persistent = vpersist.length() == 1 ? "1".equals(vpersist) : Boolean
                        .parseBoolean(e.getAttribute("persist"));
            }
            Element varAnimChild = EngineUtils.findChildIgnoreCase(e, "VariableAnimation");
            if (varAnimChild != null) {
                try {
                    variableAnimation = new VariableAnimation(varAnimChild, root, this);
                } catch (WidgetException e1) {
                    EffectEngineLog.logErrorWithThrowable(TAG, "VariableWidget", e1);
                }
            }
            size = EngineUtils.getIntAttribute(e, "size", 0);
            VariableStore variables = root.getVariables();
            listener = CommandTrigger.fromChildElement(e, root);
            if (valueType.isArray()) {
                // The store array is created only when size is positive, and a failure is only
                // logged.
                if (size > 0 && !variables.createArray(mName, size, valueType.elementType)) {
                    EffectEngineLog.logError(TAG, "fail to create array:" + mName);
                }
                // Element i is the value of the i-th Item child, as in VarArray.
                List items = EngineUtils.getChildElementsByTag(e, "Item");
                // Slots beyond the Item children stay null; with size 3 and one Item, the array is
                // filled as [item value, 1, 2], and extra Items are ignored.
                expressions = new Expression[Math.max(size, 0)];
                for (int i = 0; i < expressions.length && i < items.size(); i++) {
                    expressions[i] = Expression.build(((Element) items.get(i)).getAttribute("value"), root);
                }
            }
        }
    }

    @Override
    public void doRender(Canvas canvas) {
    }

    private void updateValue() {
        VariableStore variables = mRoot.getVariables();
        if (!stringType) {
            double v;
            if (valueType.isArray()) {
                int index = variables.registerNumberVariable(mName);
                if (expressions != null) {
                    for (int i = 0, length = expressions.length; i < length; i++) {
                        Expression ie = expressions[i];
                        // A slot without an Item writes its own index as its value.
                        v = ie == null ? i : ie.evaluate(variables);
                        variables.setArrayElement(index, i, v);
                    }
                }
            } else {
                // d stays null when there is neither an animation nor a non-null expression, so
                // the variable is set to null and the change logic below is skipped.
                Double d = null;
                if (variableAnimation != null) {
                    d = variableAnimation.getValue();
                } else if (expression != null && !expression.isNull(variables)) {
                    v = expression.evaluate(variables);
                    d = v;
                }
                // A saved value replaces the computed one on every update; the file text is parsed
                // with Double.valueOf.
                if (persistent) {
                    String value = EngineUtils.getStringFromFile(mName, mRoot.getXmlPathHashCode());
                    if (value != null) {
                        d = Double.valueOf(value);
                    }
                }
                numberVar.assignValue(d);
                if (d != null && !d.equals(lastValue)) {
                    // On the first value, old_value equals the current value and the difference is
                    // 0, so with the default threshold 1 nothing fires; only a threshold of 0
                    // fires here.
                    if (lastValue == null) {
                        lastValue = d;
                    }
                    // old_value is the last value that passed the check, not necessarily the
                    // previous tick's value.
                    oldNumberVar.assignValue(lastValue);
                    if (listener != null) {
                        // lastValue advances only when the listener fires. With threshold 1, steps
                        // 3.0, 3.4, 3.8, 4.2 fire at 4.2, because the total change reaches 1.
                        if (Math.abs(d - lastValue) >= threshold) {
                            listener.fire();
                            lastValue = d;
                        }
                    } else {
                        lastValue = d;
                    }
                }
            }
        } else {
            String str = null;
            // In string mode nothing is assigned, not even a saved value, unless an expression
            // exists.
            if (expression != null) {
                str = expression.evaluateStr(variables);
                if (persistent) {
                    String value = EngineUtils.getStringFromFile(mName, mRoot.getXmlPathHashCode());
                    if (value != null) {
                        str = value;
                    }
                }
                String lv = stringVar.getValue();
                // Strings have no threshold: any change moves the previous text into old_value and
                // fires the listener.
                if (!EngineUtils.equalsSafe(str, lv)) {
                    oldStringVar.setValue(lv);
                    stringVar.setValue(str);
                    if (listener != null) {
                        listener.fire();
                    }
                }
            }
        }
    }

    public void persistValue(String value) {
        if (persistent) {
            // Uses the same key that updateValue reads back; a null value is written as the text
            // "null".
            EngineUtils.saveString(mName, String.valueOf(value), mRoot.getXmlPathHashCode());
        }
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public void end() {
        if (listener != null) {
            listener.activate();
        }
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ANIM_CLEAR:
                // Releases only a run state this widget acquired, which keeps acquire and release
                // balanced.
                if (this.animating) {
                    mRoot.releaseRunState("VariableWidget");
                    this.animating = false;
                    EffectEngineLog.logInfo(TAG, "handleMsg MSG_ANIM_CLEAR");
                    // The pending MSG_DEBUG_TIME is removed first, so only one is queued, due
                    // DEBUG_TIME after this release.
                    if (mRoot.isIdleTime()) {
                        mHandler.removeMessages(MSG_DEBUG_TIME);
                        mHandler.sendEmptyMessageDelayed(MSG_DEBUG_TIME, DEBUG_TIME);
                    }
                }
                break;
            default:
                super.handleMsg(msg);
                break;
        }
    }

    @Override
    public boolean hasAnimationRunning() {
        return isVisible() && (variableAnimation != null && variableAnimation.isActive());
    }

    @Override
    public void init() {
        // The animation and the trigger are started before the first value is computed.
        super.init();
        if (variableAnimation != null) {
            variableAnimation.start();
        }
        if (listener != null) {
            listener.startAll();
        }
        updateValue();
    }

    @Override
    public void onRenderThreadStoped() {
        super.onRenderThreadStoped();
        if (listener != null) {
            listener.stopAll();
        }
        // With lastValue cleared, the next value sets a new baseline instead of being compared
        // with a value from before the stop.
        lastValue = null;
    }

    @Override
    public void onSleep() {
        super.onSleep();
        pauseTime = SystemClock.uptimeMillis();
        // The pending clear is dropped here; onWakeUp sends it again with a deadline shifted by
        // the sleep time.
        mHandler.removeMessages(MSG_ANIM_CLEAR);
    }

    @Override
    public void onUpdate(Object r) {
        super.onUpdate(r);
        if (!stringType) {
            // In numeric mode r is cast to Double; unlike updateValue, a null lastValue makes the
            // first value fire at once.
            if (r != null) {
                // Here lastValue changes only when the listener fires.
                if (!r.equals(lastValue)) {
                    if (listener != null) {
                        Double dr = (Double) r;
                        if (lastValue == null || Math.abs(dr - lastValue) >= threshold) {
                            lastValue = dr;
                            listener.fire();
                        }
                    }
                }
            }
        } else {
            // In string mode r is compared with old_value, which changes only when a listener
            // exists, so without one it keeps its earlier value.
            if (!EngineUtils.equalsSafe(r, oldStringVar.getValue())) {
                if (listener != null) {
                    oldStringVar.setValue((String) r);
                    listener.fire();
                }
            }
        }
        // Runs on every update, whether or not the value changed; a null number is not saved.
        if (r != null || stringType) {
            persistValue(String.valueOf(r));
        }
    }

    @Override
    public void onWakeUp() {
        super.onWakeUp();
        if (pauseTime > 0 && animating) {
            EffectEngineLog.logInfo(TAG, "onWakeUp! mPauseTime is " + pauseTime);
            // The deadline moves by the sleep time: with an end of 10000, sleep at 8000 and wake
            // at 9000, the new end is 11000.
            animEndTime = animEndTime + (SystemClock.uptimeMillis() - pauseTime);
            mHandler.sendEmptyMessageAtTime(MSG_ANIM_CLEAR, animEndTime);
        }
        pauseTime = 0;
    }

    @Override
    public void pause() {
        super.pause();
        if (variableAnimation != null) {
            variableAnimation.pause();
        }
        if (listener != null) {
            listener.detachAll();
        }
        // Pausing during an animation sends the clear at once, so the run state is not held while
        // paused.
        if (animating) {
            mHandler.removeMessages(MSG_ANIM_CLEAR);
            mHandler.sendEmptyMessage(MSG_ANIM_CLEAR);
        }
    }

    @Override
    public void releaseAnimationState() {
        // Applies only to a widget root with an animation whose duration is positive.
        if (variableAnimation != null && mRoot.isWidget() && variableAnimation.getDuration() > 0) {
            // While already animating it returns early, so the run state is acquired once and the
            // deadline is not extended.
            if (this.animating) {
                EffectEngineLog.logInfo(TAG, "anim is running state, reset!");
                return;
            }
            mRoot.acquireRunState("VariableWidget");
            this.animating = true;
            // With uptime 5000 and a duration of 2000, the clear is due at 7000.
            animEndTime = SystemClock.uptimeMillis() + variableAnimation.getDuration();
            mHandler.sendEmptyMessageAtTime(MSG_ANIM_CLEAR, animEndTime);
        }
    }

    @Override
    public void reset(long t) {
        super.reset(t);
        if (variableAnimation != null) {
            // The animation is moved to t before recomputing, so the value reflects t.
            variableAnimation.seek(t);
        }
        updateValue();
    }

    @Override
    public void resume() {
        super.resume();
        if (variableAnimation != null) {
            variableAnimation.resume();
        }
        if (listener != null) {
            listener.attachAll();
        }
    }

    @Override
    public void tick(long millis) {
        super.tick(millis);
        // A hidden widget neither advances its animation nor recomputes its value.
        if (isVisible()) {
            if (variableAnimation != null) {
                variableAnimation.update(millis);
            }
            // A constant value is computed only in init and reset.
            if (!constant) {
                updateValue();
            }
        }
    }
}
