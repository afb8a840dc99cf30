package animation;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.VariableWidget;
import com.vivo.effectengine.widgets.WidgetException;

import org.w3c.dom.Element;

import util.EffectEngineLog;

/**
 * Animates the value of a Var from the Item keyframes (time, value, varSpeedFlag) of its
 * VariableAnimation child. The Var publishes getValue() instead of its expression.
 */
public class VariableAnimation extends BaseAnimation {
    private final double startValue;
    private double value;

    public VariableAnimation(Element xml, EngineWidgetRoot root, VariableWidget widget) throws WidgetException {
        super(xml, "Item", root);
        AnimationItem first = getItem(0);
        if (first == null) {
            throw new WidgetException(widget.getTag() + ": VariableAnimation has no Item");
        }
        // During the delay and after seek the value is the first keyframe's.
        startValue = first.getValue(0);
        value = startValue;
    }

    @Override
    protected AnimationItem createItem() {
        return new AnimationItem(new String[]{"value"}, root);
    }

    @Override
    protected void onTick(AnimationItem previous, AnimationItem next, float alpha) {
        if (next == null) {
            value = startValue;
            return;
        }
        try {
            double p = previous == null ? startValue : previous.getValue(0);
            float factor = alpha;
            if (previous != null && !TextUtils.isEmpty(previous.speedFlag)) {
                factor = timeline.interpolate(previous.speedFlag, factor);
            }
            value = p + (next.getValue(0) - p) * factor;
        } catch (Exception ex) {
            EffectEngineLog.logError("VariableAnimation", "onTick, ex:" + ex.getMessage());
        }
    }

    @Override
    public void seek(long time) {
        super.seek(time);
        value = startValue;
    }

    public Double getValue() {
        return value;
    }
}
