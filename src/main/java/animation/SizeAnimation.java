/*
 * Animates a width and height pair from Size keyframes with w and h attributes, blending between
 * the surrounding keyframes. The constructor also records the largest width and height across all
 * keyframes, and seek restores the first keyframe's size.
 */
package animation;

import util.EffectEngineLog;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class SizeAnimation extends BaseAnimation {
    private double startWidth;
    private double startHeight;
    private double currentWidth;
    private double currentHeight;
    private double maxWidth;
    private double maxHeight;

    @SuppressWarnings("unchecked")
    public SizeAnimation(Element xml, EngineWidgetRoot root) {
        super(xml, "Size", root);
        // The maxima start at 0, so values that are all negative leave them at 0. The values are
        // evaluated once, against the variables at construction time, and do not follow later
        // changes.
        for (AnimationItem item : (ArrayList<AnimationItem>) items) {
            if (item.getValue(0) > maxWidth) {
                maxWidth = item.getValue(0);
            }
            if (item.getValue(1) > maxHeight) {
                maxHeight = item.getValue(1);
            }
        }

        AnimationItem item = getItem(0);
        if (item != null) {
            startWidth = item.getValue(0);
            startHeight = item.getValue(1);
        }
    }

    @Override
    protected AnimationItem createItem() {
        return new AnimationItem(new String[]{"w", "h"}, root);
    }

    @Override
    protected void onTick(AnimationItem previous, AnimationItem next,
                          float alpha) {
        try {
            // Without a previous keyframe the blend starts from size 0.
            double pw = 0;
            double ph = 0;
            if (previous != null) {
                pw = previous.getValue(0);
                ph = previous.getValue(1);
            }

            float factor = alpha;
            if (previous != null) {
                String speedFlag = previous.speedFlag;
                // An empty speedFlag keeps the raw progress; otherwise Easing.interpolate maps it
                // before w and h are blended.
                if (!TextUtils.isEmpty(speedFlag)) {
                    factor = timeline.interpolate(speedFlag, factor);
                }
            }

            ph += (next.getValue(1) - ph) * factor;
            pw += (next.getValue(0) - pw) * factor;
            currentHeight = ph;
            currentWidth = pw;
        } catch (Exception ex) {
            EffectEngineLog.logError("SizeAnimation", "onTick exception: " + ex.getMessage());
        }
    }

    @Override
    public void seek(long time) {
        super.seek(time);
        // The current size stays 0 until the first seek or tick, since nothing else sets it.
        currentHeight = startHeight;
        currentWidth = startWidth;
    }

    public final double getCurrentHeight() {
        return currentHeight;
    }

    public final double getMaxHeight() {
        return maxHeight;
    }

    public final double getMaxWidth() {
        return maxWidth;
    }

    public final double getCurrentWidth() {
        return currentWidth;
    }

}
