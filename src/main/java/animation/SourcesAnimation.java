/*
 * Steps through Source keyframes that each carry an image src and an x, y position, without
 * blending. onTick takes everything from the next keyframe, the first whose time is not before the
 * current time, and records that keyframe's index.
 */
package animation;

import util.EffectEngineLog;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

public class SourcesAnimation extends PositionAnimation {

    public static class SourceItem extends AnimationItem {
        public SourceItem(String[] attrs, EngineWidgetRoot root) {
            super(attrs, root);
        }

        public String src;

        @Override
        public AnimationItem load(Element item) {
            src = item.getAttribute("src");
            return super.load(item);
        }
    }

    public SourcesAnimation(Element xml, EngineWidgetRoot root) {
        super(xml, "Source", root);
    }

    @Override
    protected AnimationItem createItem() {
        return new SourceItem(new String[]{"x", "y"}, root);
    }

    @Override
    protected void onTick(AnimationItem previous, AnimationItem next,
                          float alpha) {
        try {
            if (next == null) {
                // During the delay the position drops to 0, while source and frame keep their last
                // values.
                currentY = currentX = 0;
                return;
            }

            currentY = next.getValue(1);
            currentX = next.getValue(0);
            // The cast holds because createItem makes only SourceItem keyframes. indexOf finds
            // next by identity, since AnimationItem does not override equals.
            source = ((SourceItem) next).src;
            frame = items.indexOf(next);
        } catch (Exception ex) {
            EffectEngineLog.logError("SourcesAnimation", "onTick, ex:" + ex.getMessage());
        }
    }

    private String source;

    /**
     * Index of the keyframe whose source is shown.
     */
    private int frame;

    public final String getSource() {
        return source;
    }

    public final int getCurrentFrame() {
        return frame;
    }

}
