/*
 * Moves a point through keyframes holding x and y attributes, either linearly or through the
 * easing named by the earlier keyframe's speedFlag. The blended point is kept in currentX and
 * currentY for the getters. seek puts it back on the first keyframe's coordinates, which are
 * captured at construction.
 */
package animation;

import util.EffectEngineLog;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

public class PositionAnimation extends BaseAnimation {

    public PositionAnimation(Element xml, EngineWidgetRoot root) {
        this(xml, "Position", root);
    }

    public PositionAnimation(Element xml, String tagName, final EngineWidgetRoot root) {
        super(xml, tagName, root);
        // The first keyframe's values are evaluated once here, so later changes to the variables
        // they use do not move the seek position.
        AnimationItem item = getItem(0);
        if (item != null) {
            startY = item.getValue(1);
            startX = item.getValue(0);
        }
    }

    // 第一帧的坐标。
    protected double startX;
    protected double startY;

    // 临时的x,y值。
    protected double currentX;
    protected double currentY;

    @Override
    protected AnimationItem createItem() {
        return new AnimationItem(new String[]{"x", "y"}, root);
    }

    @Override
    protected void onTick(AnimationItem previous, AnimationItem next,
                          float alpha) {
        if (previous == null && next == null) {
            return;
        }
        try {
            // Without a previous keyframe the blend starts at the origin. For example, a first
            // keyframe at time 400 with x 100 gives x 50 at 200 ms.
            double px = 0.0;
            double py = 0.0;
            if (previous != null) {
                px = previous.getValue(0);
                py = previous.getValue(1);
            }

            float factor = alpha;
            factor = !TextUtils.isEmpty(previous == null ? "" : previous.speedFlag) ? timeline
                    .interpolate(previous.speedFlag, factor) : factor;
            px += (next.getValue(0) - px) * factor;
            py += (next.getValue(1) - py) * factor;
            currentX = px;
            currentY = py;
        } catch (Exception ex) {
            EffectEngineLog.logError("PositionAnimation", "onTick, ex:"
                    + ex.getMessage());
        }
    }

    @Override
    public void seek(long time) {
        super.seek(time);
        currentX = startX;
        currentY = startY;
    }

    public final double getCurrentX() {
        return currentX;
    }

    public final double getCurrentY() {
        return currentY;
    }

}
