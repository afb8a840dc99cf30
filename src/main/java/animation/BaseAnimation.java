/*
 * Base class for keyframe animations parsed from XML. The constructor collects every element with
 * the given tag into keyframes made by the subclass's createItem, reads delay and duration, and
 * takes the last keyframe time as the loop length. Callers start, pause, resume or seek the clock,
 * then call update with the current clock time. update finds the keyframe pair around that time
 * and hands them, with a progress between 0 and 1, to the subclass's onTick, which stores the
 * result for its getters.
 */
package animation;

import util.EffectEngineLog;

import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.resourceloader.ThemeHelper;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class BaseAnimation {

    /**
     * 动画标签中的某个关键帧
     */
    public static class AnimationItem {

        private String[] attributes;

        private EngineWidgetRoot root;
        /**
         * 动画中该元素的属性值表达式
         */
        public Expression[] expressions;

        /**
         * 该关键帧的时间
         */
        public long time;

        public String speedFlag;

        public AnimationItem(String[] attrs, EngineWidgetRoot root) {
            attributes = attrs;
            this.root = root;
        }

        /**
         * Evaluates the expression against the root's current variables on every call, so the
         * value can change between ticks. An out-of-range index, an attribute that built no
         * expression, or an evaluation exception all yield 0.
         */
        public double getValue(int index) {
            double result = 0;
            try {
                if ((index >= 0) && (index < expressions.length)
                        && (null != expressions)) {
                    if (null != expressions[index]) {
                        result = expressions[index].evaluate(root
                                .getVariables());
                    }
                } else {
                    EffectEngineLog.logError(TAG, "get AnimationItem fail! " + index);
                }
            } catch (Exception ex) {
                EffectEngineLog.logError(TAG, "get AnimationItem fail! ex:" + ex.getMessage());
            }
            return result;
        }

        /**
         * 从xml片段中生成一个动画实例
         */
        public AnimationItem load(Element item) {
            try {
                Expression t = Expression.build(item.getAttribute("time"),
                        root);
                // Unlike the attribute values, the keyframe time is evaluated once here and then
                // stays fixed. A missing or unbuildable time becomes 0.
                time = t == null ? 0 : (long) t.evaluate(root
                        .getVariables());

                if (null != attributes) {
                    expressions = new Expression[attributes.length];

                    for (int i = 0; i < attributes.length; ++i) {
                        expressions[i] = Expression
                                .build(item.getAttribute(attributes[i]),
                                        root);
                    }

                }

                speedFlag = item.getAttribute("varSpeedFlag");
                if (speedFlag == null) {
                    speedFlag = "";
                }
                return this;
            } catch (NumberFormatException e) {
                EffectEngineLog.logError(TAG, "get attribute fail!");
            }
            return this;
        }
    }

    private static final String TAG = "BaseAnimation";

    /**
     * 所有的动画帧的properties.
     */
    protected ArrayList items = new ArrayList();

    /**
     * 动画当前是否处于活动状态。
     */
    private boolean active = true;

    /**
     * 为true时，下一次活动帧会请求一次渲染
     */
    private boolean forceRender = true;

    /**
     * 动画开始时间。
     */
    private long startTime;

    /**
     * 暂停等处时的上一次帧时间
     */
    private long lastTime;

    /**
     * 是否是最后一段动画。
     */
    private boolean lastSegment;

    protected EngineWidgetRoot root;
    /**
     * 计算总的动画时间。
     */
    protected Expression duration;

    protected Easing timeline;

    // 动画延迟时间
    private long delay;

    // 动画总时间
    private long totalDuration;

    private long prevDuration;

    public BaseAnimation(Element xml, String tagName, final EngineWidgetRoot root) {
        // root is set before load because createItem, which load calls, builds keyframes that
        // evaluate against it. Subclass fields are not yet initialised at that point.
        this.root = root;
        timeline = new Easing();
        load(xml, tagName);

        ThemeHelper.getInstance().updateLockScreenType("2D");
    }

    private Expression buildExpression(Element xml, String attributeName,
                                       String backAtrrName) {
        Expression build = Expression.build(xml.getAttribute(attributeName), root);
        if (null == build && !TextUtils.isEmpty(backAtrrName)) {
            build = Expression.build(xml.getAttribute(backAtrrName),
                    root);
        }
        return build;
    }

    /**
     * 解析动画标签xml中所有的属性。
     */
    @SuppressWarnings("unchecked")
    private void load(Element xml, String tagName) {
        try {
            items.clear();
            // getElementsByTagName matches descendants at any depth in document order. Keyframes
            // must therefore appear in ascending time for the search in update to work.
            NodeList nodes = xml.getElementsByTagName(tagName);
            for (int i = 0, n = nodes.getLength(); i < n; ++i) {
                items.add(createItem().load((Element) nodes.item(i)));
            }

            //  the last key frame time is the total duration
            if (!items.isEmpty()) {
                // The last keyframe time is the loop length. For example, keyframes at 0, 500 and
                // 1000 give totalDuration 1000 and prevDuration 500.
                totalDuration = ((AnimationItem) items.get(items.size() - 1)).time;
                if (items.size() > 1) {
                    prevDuration = ((AnimationItem) items.get(items.size() - 2)).time;
                }
            }

            String delayValue = xml.getAttribute("delay");
            if (!TextUtils.isEmpty(delayValue)) {
                try {
                    delay = Long.parseLong(delayValue);
                } catch (NumberFormatException e) {
                    EffectEngineLog.logDebug(TAG, "parse delay fail! " + delay);
                }
            }
            // parse duration
            duration = buildExpression(xml, "duration", "duration");
            if (null == duration) {
                // 解析错误或没有配置
                EffectEngineLog.logError(TAG, "duration has not define!");
            } else {
                EffectEngineLog.logInfo(TAG, "duration has value!");
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "load Animation ex:" + e.getMessage());
        }
    }

    /**
     * Evaluated on each call. Widget roots cap the result at 3000 ms, the same limit that update
     * applies to elapsed time.
     */
    public long getDuration() {
        if (duration != null) {
            long d = (long) duration.evaluate(root.getVariables());
            return root.isWidget() ? Math.min(3000L, d) : d;
        }
        return 0;
    }

    public long getDelay() {
        return delay;
    }

    protected AnimationItem getItem(int i) {
        if (i >= 0 && i < items.size())
            return (AnimationItem) items.get(i);
        return null;
    }

    /**
     * 开始动画
     */
    public void start() {
        lastTime = startTime = SystemClock.elapsedRealtime();
    }

    public boolean isActive() {
        return active;
    }

    protected abstract AnimationItem createItem();

    /**
     * 每次更新动画时的回调
     *
     * @param previous 上一关键帧
     * @param next     当前关键帧
     * @param alpha    动画过渡比例
     */
    protected abstract void onTick(AnimationItem previous, AnimationItem next,
                                   float alpha);

    public void pause() {
        lastTime = SystemClock.elapsedRealtime();
    }

    /**
     * time is an absolute clock value, not an offset, because update subtracts it from curTime. So
     * seek(now) restarts from the first keyframe.
     */
    public void seek(final long time) {
        startTime = time;
        lastTime = time;
        lastSegment = false;
    }

    /**
     * Moves startTime forward by the time since lastTime (set by pause, start or seek) so that
     * interval is not counted. Clearing lastTime makes a second resume do nothing.
     */
    public void resume() {
        if (lastTime > 0) {
            startTime += ((SystemClock.elapsedRealtime()) - lastTime);
        }
        lastTime = 0;
    }

    /**
     * 每次更新时的回调，判断并找出上一个和下一个关键帧。
     */
    public final void update(long curTime) {
        curTime -= startTime;
        if (curTime < 0)
            curTime = 0;

        // A widget without a duration, or an idle widget that is not asleep, jumps straight to
        // Long.MAX_VALUE elapsed time.
        if (root.isWidget() && null == duration) {
            EffectEngineLog.logError(TAG,
                    "animation tag has no duration attr! CP please check xml!");
            curTime = Long.MAX_VALUE;
        }

        if (root.isWidget() && root.isIdleTime() && !root.isOnSleep()) {
            curTime = Long.MAX_VALUE;
        }
        // During the delay the animation reports itself inactive, and onTick receives nulls so
        // each subclass can choose its resting value.
        if (curTime < delay) {
            // The animation is still in the delay time.
            active = false;
            onTick(null, null, 0);
            return;
        }
        curTime -= delay;

        if (root.isWidget() && curTime > 3000L) {
            curTime = Long.MAX_VALUE;
        }

        // 当totalDuration非常大, 并且移动到达终点，设置forceRender=true，停止动画
        if ((totalDuration >= 10000000000L) && curTime > prevDuration
                && lastSegment) {
            // A very large last keyframe time marks a one-shot move. Once the final segment has
            // been reached and elapsed time passes the second-to-last keyframe, ticking stops and
            // forceRender is re-armed.
            active = false;
            forceRender = true;
            return;
        }

        active = true;
        // Rendering is requested only on the first active frame after construction or after a
        // one-shot stop, not on every tick.
        if (forceRender) {
            EffectEngineLog.logDebug(TAG, "ForceRenderOnce true");
            root.requestRender();
            forceRender = false;
        }

        // Wraps the time for looping: totalDuration 1000 with 1250 ms elapsed gives 250. With
        // totalDuration 0 (no keyframes, or a last keyframe at time 0) the time is not wrapped.
        if (totalDuration != 0)
            curTime = curTime % totalDuration;
        long time = curTime;

        AnimationItem prev = null;
        long segtime = 0;

        int c = items.size();

        // Finds the first keyframe whose time is not before the current time. At 250 with
        // keyframes at 0, 500 and 1000, it stops at 500, rebases to 250 of a 500 ms segment and
        // passes 0.5. If no keyframe qualifies, onTick is not called.
        for (int i = 0; i < c; ++i) {
            AnimationItem curAnimation = (AnimationItem) items.get(i);
            segtime = curAnimation.time;
            if (time <= segtime) {
                if (i != 0) {
                    prev = (AnimationItem) items.get(i - 1);
                    time -= prev.time;
                    segtime -= prev.time;
                }
                lastSegment = (i == c - 1);
                // A segment of zero length, such as a first keyframe at time 0, passes progress 1.
                onTick(prev, curAnimation,
                        0 == segtime ? 1 : (float) time / (float) segtime);
                return;
            }
        }
    }
}
