/*
 * Turns the angle attributes of Rotation keyframes into a blended angle returned by getAngle.
 */
package animation;

import util.EffectEngineLog;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

public class RotationAnimation extends BaseAnimation {
    public RotationAnimation(Element xml, EngineWidgetRoot root) {
        super(xml, "Rotation", root);
    }

    private float angle;

    @Override
    protected AnimationItem createItem() {
        return new AnimationItem(new String[]{"angle"}, root);
    }

    @Override
    protected void onTick(AnimationItem previous, AnimationItem next,
                          float alpha) {
        try {
            if (previous == null && next == null) {
                // Unlike the other animations here, the delay period resets the angle to 0 instead
                // of keeping the last value.
                angle = 0;
                return;
            }

            double p = 0.0;
            if (previous != null) {
                p = previous.getValue(0);
            }
            // The progress is eased by the earlier keyframe's speedFlag when one is set. With no
            // easing, angles 0 and 90 at progress 0.5 give 45.
            float factor = alpha;
            factor = !TextUtils.isEmpty(previous == null ? "" : previous.speedFlag) ? timeline
                    .interpolate(previous.speedFlag, factor) : factor;
            p += (next.getValue(0) - p) * factor;
            angle = (float) p;
        } catch (Exception ex) {
            EffectEngineLog.logError("RotationAnimation", "onTick, ex:"
                    + ex.getMessage());
        }
    }

    public final float getAngle() {
        return angle;
    }

}
