/*
 * Particle that shakes, then starts at shakeEndValue plus a given offset. From there it follows a
 * parabola using the given initial velocity and accelerations derived from baseRadius and the base
 * scale factors fxz and fyz.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Rect;

import java.security.SecureRandom;

public class OrientationParticle extends Particle {

    public OrientationParticle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                               float velocityX, float velocityY, float startValueOffset, int times, float shakeEndValue) {
        super(color, baseRadius, dst, secureRandom, endValue, velocityX, velocityY, times, shakeEndValue);
        boolean directionXFlag = secureRandom.nextBoolean();
        if (directionXFlag) {
            dirFlag = -1;
        }
        this.dst = dst;
        // Worked example with the default gx 0.03, baseRadius 4 and fxz 0.005: 0.02 / 0.03 + 1 ≈
        // 1.667, and times 0.02 gives ≈ 0.0333. The result is gx ≈ −0.0033.
        gx = this.gx - (baseRadius * fxz / gx + 1) * baseRadius * fxz;
        // Worked example with gy 0.03, baseRadius 4 and fyz 0.01: 0.12 − (7.5 / 16 − 1) · 16 ·
        // 0.01 = 0.12 + 0.085 = 0.205.
        gy = this.gy * baseRadius - ((baseRadius - 1) * 2.5f / (baseRadius * baseRadius) - 1) * baseRadius * baseRadius * fyz;
        startValue = shakeEndValue + startValueOffset;
    }

    @Override
    public void baseCalculateMove(float value) {
        if (!shake(value)) {
            if (value >= this.startValue) {
                count = times * (value - startValue);
                curX = startX + this.startVX * count + gx * 0.5f * count * count;
                curY = startY + this.startVY * count + gy * 0.5f * count * count;
                alpha = (endValue - (value - startValue)) / (endValue - startValue);
            } else {
                // The other delayed kinds in this package hide the particle while it waits. This
                // one stays fully visible at its start point.
                alpha = 1;
                curX = startX;
                curY = startY;
                count = 0;
            }
        }

    }

}
