/*
 * Particle that shakes in place until shakeEndValue and then waits for a random start up to 0.9
 * later. After that it follows a parabola from a point near the horizontal center of dst. Alpha is
 * 0 before the start and 1 while it moves.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Rect;

import java.security.SecureRandom;

public class BlowOutParticle extends Particle {
    public BlowOutParticle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                           float velocityX, float velocityY, int times, float shakeEndValue) {
        super(color, baseRadius, dst, secureRandom, endValue, velocityX, velocityY, times, shakeEndValue);
        boolean directionXFlag = secureRandom.nextBoolean();
        if (directionXFlag) {
            dirFlag = -1;
        }
        startValue = shakeEndValue + 0.9f * secureRandom.nextFloat();
        this.dst = dst;
        // The X start is offset left or right of the center by up to 2 * baseRadius. For example,
        // baseRadius 4 gives up to ±8.
        startX = dst.centerX() + (!secureRandom.nextBoolean() ? 1 : -1) * 2 * baseRadius * secureRandom.nextFloat();
        startY = dst.centerY();
        gx = (radiusPar / baseRadius) * 19f * secureRandom.nextFloat();
        // The Y acceleration is not random and depends only on the radius ratio. For example, a
        // ratio of 1 gives 0.25.
        gy = (radiusPar / baseRadius) * 0.25f;
    }

    @Override
    public void baseCalculateMove(float value) {
        if (!shake(value)) {
            if (value >= this.startValue) {
                count = times * (value - startValue);
                // Both terms are multiplied by 0.01 * startVX, so a zero startVX keeps the
                // particle on its start column.
                curX = startX + dirFlag * (startVX * count + gx * 0.5f * count * count) * 0.01f * startVX;
                curY = startY + (startVY * count + gy * 0.5f * count * count) * 3f;
                alpha = 1;
            } else {
                alpha = 0;
                curX = startX;
                curY = startY;
                count = 0;
            }
        }
    }

}
