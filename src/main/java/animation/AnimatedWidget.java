package animation;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.image.ImageWidget;

import java.util.ArrayList;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.EngineUtils;

/**
 * The attributes a widget draws with (x, y, w, h, alpha, rotation, pivotX, pivotY, src) and its
 * keyframe animations. Each animation is a direct child container holding its keyframes:
 * PositionAnimation (Position x y), SizeAnimation (Size w h), AlphaAnimation (Alpha a),
 * RotationAnimation (Rotation angle) and SourcesAnimation (Source x y src). Position and source
 * keyframes move the widget from its x/y, a Size animation replaces w/h, alpha keyframes scale the
 * alpha attribute and rotation keyframes add to the rotation attribute.
 */
public class AnimatedWidget {
    private static final String TAG = "AnimatedWidget";

    /**
     * Widgets in widget roots animate for at most this long after a start or reset (see
     * BaseAnimation.update).
     */
    private static final long WIDGET_ANIMATION_TIME = 3000L;

    protected final EngineWidgetRoot root;
    /**
     * Widget values are in screen pixels; mask values stay in theme units.
     */
    private final boolean scaled;
    private final Expression x;
    private final Expression y;
    private final Expression w;
    private final Expression h;
    private final Expression alpha;
    private final Expression rotation;
    private final Expression pivotX;
    private final Expression pivotY;
    private final String src;

    private PositionAnimation positionAnimation;
    private SizeAnimation sizeAnimation;
    private AlphaAnimation alphaAnimation;
    private RotationAnimation rotationAnimation;
    private SourcesAnimation sourcesAnimation;
    private final ArrayList<BaseAnimation> animations = new ArrayList<BaseAnimation>();

    /**
     * The size the widget resolved and wrote back, e.g. an image without w/h takes its bitmap's.
     */
    private float resolvedWidth = -1;
    private float resolvedHeight = -1;
    private boolean animationPaused;
    private long startTime;

    public AnimatedWidget(Element element, EngineWidgetRoot root) {
        this(element, root, true);
    }

    protected AnimatedWidget(Element element, EngineWidgetRoot root, boolean scaled) {
        this.root = root;
        this.scaled = scaled;
        x = Expression.build(element.getAttribute("x"), root);
        y = Expression.build(element.getAttribute("y"), root);
        w = Expression.build(element.getAttribute("w"), root);
        h = Expression.build(element.getAttribute("h"), root);
        alpha = Expression.build(element.getAttribute("alpha"), root);
        rotation = Expression.build(element.getAttribute("rotation"), root);
        pivotX = Expression.build(element.getAttribute("pivotX"), root);
        pivotY = Expression.build(element.getAttribute("pivotY"), root);
        src = element.getAttribute("src");

        // Only direct children are containers, so keyframes of child widgets and masks stay
        // theirs.
        Element container = EngineUtils.findChildIgnoreCase(element, "PositionAnimation");
        if (container != null) {
            positionAnimation = new PositionAnimation(container, "Position", root);
            animations.add(positionAnimation);
        }
        container = EngineUtils.findChildIgnoreCase(element, "SizeAnimation");
        if (container != null) {
            sizeAnimation = new SizeAnimation(container, root);
            animations.add(sizeAnimation);
        }
        container = EngineUtils.findChildIgnoreCase(element, "AlphaAnimation");
        if (container != null) {
            alphaAnimation = new AlphaAnimation(container, root);
            animations.add(alphaAnimation);
        }
        container = EngineUtils.findChildIgnoreCase(element, "RotationAnimation");
        if (container != null) {
            rotationAnimation = new RotationAnimation(container, root);
            animations.add(rotationAnimation);
        }
        container = EngineUtils.findChildIgnoreCase(element, "SourcesAnimation");
        if (container != null) {
            sourcesAnimation = new SourcesAnimation(container, root);
            animations.add(sourcesAnimation);
        }
    }

    private double evaluate(Expression expression) {
        return expression == null ? 0 : expression.evaluate(root.getVariables());
    }

    private float toPixels(double value) {
        return (float) (scaled ? value * root.getScale() : value);
    }

    // Lifecycle, driven by the owner.

    /**
     * Starts every animation from its first keyframe.
     */
    public void init() {
        reset(SystemClock.elapsedRealtime());
    }

    /**
     * time is in the elapsedRealtime base, like the root's ticks.
     */
    public void tick(long time) {
        if (animationPaused) {
            return;
        }
        for (BaseAnimation animation : animations) {
            animation.update(time);
        }
    }

    public void pause() {
        for (BaseAnimation animation : animations) {
            animation.pause();
        }
    }

    public void resume() {
        if (animationPaused) {
            return;
        }
        for (BaseAnimation animation : animations) {
            animation.resume();
        }
    }

    /**
     * Restarts every animation at time.
     */
    public void reset(long time) {
        startTime = time;
        for (BaseAnimation animation : animations) {
            animation.seek(time);
        }
    }

    /**
     * Holds the animations where they are until resumeAnimation, whatever the lifecycle does.
     */
    public void pauseAnimation() {
        if (!animationPaused) {
            animationPaused = true;
            for (BaseAnimation animation : animations) {
                animation.pause();
            }
        }
    }

    public void resumeAnimation() {
        if (animationPaused) {
            animationPaused = false;
            for (BaseAnimation animation : animations) {
                animation.resume();
            }
            root.requestRender();
        }
    }

    /**
     * In widget roots an animation counts as running only in its time budget after the delay.
     */
    public boolean isRunning() {
        if (animationPaused) {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        for (BaseAnimation animation : animations) {
            if (animation.isActive()
                    && (!root.isWidget() || elapsed <= animation.getDelay() + WIDGET_ANIMATION_TIME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A widget without keyframes of its own only moves with its parent.
     */
    public boolean isLinkedToParent() {
        return animations.isEmpty();
    }

    // Values.

    public float getX() {
        double value = evaluate(x);
        if (positionAnimation != null) {
            value += positionAnimation.getCurrentX();
        }
        if (sourcesAnimation != null) {
            value += sourcesAnimation.getCurrentX();
        }
        return toPixels(value);
    }

    public float getY() {
        double value = evaluate(y);
        if (positionAnimation != null) {
            value += positionAnimation.getCurrentY();
        }
        if (sourcesAnimation != null) {
            value += sourcesAnimation.getCurrentY();
        }
        return toPixels(value);
    }

    /**
     * The width from the Size animation or w, negative when neither is given.
     */
    public float getAnimatedWidth() {
        if (sizeAnimation != null) {
            return toPixels(sizeAnimation.getCurrentWidth());
        }
        return w == null ? -1 : toPixels(evaluate(w));
    }

    public float getAnimatedHeight() {
        if (sizeAnimation != null) {
            return toPixels(sizeAnimation.getCurrentHeight());
        }
        return h == null ? -1 : toPixels(evaluate(h));
    }

    /**
     * The animated width, or else the one the widget resolved; negative when there is neither.
     */
    public float getWidth() {
        float width = getAnimatedWidth();
        return width >= 0 ? width : resolvedWidth;
    }

    public float getHeight() {
        float height = getAnimatedHeight();
        return height >= 0 ? height : resolvedHeight;
    }

    public void setWidth(float width) {
        resolvedWidth = width;
    }

    public void setHeight(float height) {
        resolvedHeight = height;
    }

    /**
     * The side of the square that holds the widget.
     */
    public float getSize() {
        return Math.max(getWidth(), getHeight());
    }

    public float getMaxWidth() {
        return sizeAnimation != null ? toPixels(sizeAnimation.getMaxWidth()) : getAnimatedWidth();
    }

    public float getMaxHeight() {
        return sizeAnimation != null ? toPixels(sizeAnimation.getMaxHeight()) : getAnimatedHeight();
    }

    /**
     * 0 to 255: the alpha attribute (255 when absent) times the alpha keyframes.
     */
    public int getAlpha() {
        double value = alpha == null ? 255 : evaluate(alpha);
        if (alphaAnimation != null) {
            value = value * alphaAnimation.getAlpha() / 255;
        }
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Degrees, clockwise.
     */
    public float getRotation() {
        float value = (float) evaluate(rotation);
        if (rotationAnimation != null) {
            value += rotationAnimation.getAngle();
        }
        return value;
    }

    public float getPivotX() {
        return toPixels(evaluate(pivotX));
    }

    public float getPivotY() {
        return toPixels(evaluate(pivotY));
    }

    // Sources.

    /**
     * The source shown now: the current Source keyframe's, else the src attribute. Never null;
     * "" when there is none.
     */
    public String getSrc() {
        if (sourcesAnimation != null && !TextUtils.isEmpty(sourcesAnimation.getSource())) {
            return sourcesAnimation.getSource();
        }
        return src;
    }

    /**
     * The src attribute as written, e.g. the digit name that ImageNumber suffixes.
     */
    public String getBaseName() {
        return src;
    }

    /**
     * The source the image starts with: its src attribute, or the first Source keyframe's when
     * it has only animated sources.
     */
    public String resolveSrc(ImageWidget widget) {
        String resolved = src;
        if (TextUtils.isEmpty(resolved) && sourcesAnimation != null) {
            BaseAnimation.AnimationItem first = sourcesAnimation.getItem(0);
            if (first != null) {
                resolved = ((SourcesAnimation.SourceItem) first).src;
            }
        }
        EffectEngineLog.logDebug(TAG, widget.getTag() + " src: " + resolved);
        return resolved;
    }

    public boolean hasSources() {
        return sourcesAnimation != null;
    }

    /**
     * Index of the Source keyframe shown now, 0 without a Sources animation.
     */
    public int getCurrentFrame() {
        return sourcesAnimation != null ? sourcesAnimation.getCurrentFrame() : 0;
    }
}
