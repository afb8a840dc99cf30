/*
 * Base state and shared steps for one animated dot: position, alpha, size, velocity, acceleration
 * and the time window in which it moves. The constructor fixes color, timing, velocity and a
 * randomized radius. Subclasses then set start point, accelerations, direction and startValue, and
 * override baseCalculateMove, which the caller drives with an animation value. shake is the common
 * first phase that subclasses run before their own motion.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.security.SecureRandom;

public class Particle {
    // 粒子颜色
    public int color;
    // 粒子当前位置 set get
    public float curX;
    public float curY;
    // 粒子当前透明度 set get
    public float alpha;
    // 粒子初始位置
    public float startX;
    public float startY;
    // 粒子半径
    public float radiusPar;
    // 基准半径
    public float baseRadius;
    // 粒子允许绘制的位置
    public Rect dst;
    // on Random 某个点代入计算数据的次数
    public int times;
    // 粒子当前循环位置，继承不重新计算偏移
    public float count;

    // 粒子宽高
    public float width;
    public float height;
    public Paint paint;
    public Point start;
    public Point end;

    /** 粒子向量 */
    public float startVX;
    public float startVY;
    // 方向。 [-1,1]
    public int dirFlag = 1;

    // x y 方向上的加速度
    public float gx = 0.03f;
    public float gy = 0.03f;

    /**
     * Animation value at which the particle's motion window closes. Subclasses divide by it or by
     * endValue − startValue.
     */
    public float endValue;
    // 粒子开始移动时间
    public float startValue;
    // 圆点抖动结束时间
    public float shakeEndValue;

    /**
     * Scale factors that OrientationParticle uses when it derives its accelerations.
     */
    public float fxz = 0.005f;
    public float fyz = 0.01f;
    /**
     * Kept so that subclasses can draw more random values after construction, as ShakeUpParticle
     * does on every frame.
     */
    public SecureRandom secureRandom;

    public Particle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                    float velocityX, float velocityY, int times, float shakeEndValue) {
        this.color = color;
        this.times = times;
        this.endValue = endValue;
        this.shakeEndValue = shakeEndValue;
        this.dst = dst;
        this.alpha = 1.0f;
        this.baseRadius = baseRadius;
        this.radiusPar = initCommonParticleRadius(dst, baseRadius, secureRandom);
        this.startVX = velocityX;
        this.startVY = velocityY;
        this.secureRandom = secureRandom;
    }

    public void baseCalculateMove(float value) {

    }

    public boolean shake(float value) {
        if (value >= shakeEndValue) {
            return false;
        } else {
            // During the shake, count acts as a frame counter and grows by one per call regardless
            // of value. Subclasses overwrite it once motion starts.
            count = count + 1;
            // The offset cycles through 0, −0.2, −0.4, −0.6 and −0.8 times baseRadius on both
            // axes, so the dot jitters every five calls. For example, baseRadius 5 gives up to −4.
            curX = startX + ((count % 5) * -1f) * baseRadius * 0.2f;
            curY = startY + ((count % 5) * -1f) * baseRadius * 0.2f;
            alpha = 1;
        }
        // true tells the caller that the shake handled this frame and that its own motion must be
        // skipped.
        return true;
    }

    public static float initCommonParticleRadius(Rect rect, float baseRadius, SecureRandom secureRandom) {
        // Adds up to the width/height ratio of the rect to baseRadius, so a 100×50 rect adds up to
        // 2. The division is in float, so a zero-height rect gives Infinity or NaN rather than an
        // exception.
        return baseRadius + ((float) rect.width() / rect.height()) * (secureRandom.nextFloat());
    }
}
