/*
 * Drives an opacity value from keyframes that each have a single "a" attribute, read back through
 * getAlpha. BaseAnimation.update picks the keyframes around the current time and calls onTick,
 * which blends between their values. seek resets the value to delayValue.
 */
package animation;

import util.EffectEngineLog;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

public class AlphaAnimation extends BaseAnimation {

    public AlphaAnimation(Element xml, EngineWidgetRoot root) {
        this(xml, "Alpha", root);
    }

    public AlphaAnimation(Element xml, String tagName, final EngineWidgetRoot root) {
        super(xml, tagName, root);
        // When delayValue is absent, the first keyframe's opacity is used. If there is no
        // keyframe, or the text is not an integer, parsing fails, the error is logged and the
        // field stays 0.
        final String dValue = xml.getAttribute("delayValue");
        final AnimationItem item = getItem(0);
        if (TextUtils.isEmpty(dValue) && (item != null)) {
            delayValue = (int) item.getValue(0);
        } else {
            try {
                delayValue = Integer.parseInt(dValue);
            } catch (NumberFormatException ex) {
                EffectEngineLog.logError("AlphaAnimation", ex.toString());
            }
        }
    }

    private int delayValue;

    private int alpha = 255;

    @Override
    protected AnimationItem createItem() {
        return new AnimationItem(new String[]{"a"}, root);
    }

    @Override
    protected void onTick(AnimationItem previous, AnimationItem next, float alpha) {
        if (previous == null && next == null) {
            return;
        }
        try {
            // With no previous keyframe the blend starts from fully opaque 255. For example, next
            // 0 at factor 0.25 gives 255 + (0 - 255) * 0.25 = 191.25, which rounds to 191.
            double p = previous == null ? 255 : previous.getValue(0);
            alpha = !TextUtils.isEmpty(previous == null ? "" : previous.speedFlag) ? timeline.interpolate(previous.speedFlag,
                    alpha)
                    : alpha;

            p += (next.getValue(0) - p) * alpha;
            // The parameter named alpha shadows this field, so the field must be written through
            // this.
            this.alpha = (int) Math.round(p);
        } catch (Exception ex) {
            EffectEngineLog.logError("AlphaAnimation", "onTick, ex:" + ex.getMessage());
        }
    }

    @Override
    public void seek(long time) {
        super.seek(time);
        alpha = delayValue;
    }

    public final int getAlpha() {
        return alpha;
    }

}
