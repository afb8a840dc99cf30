/*
 * Particle that shakes and then waits for a random start up to 1.2 after shakeEndValue. It then
 * moves from a point right of the dst center along a parabola. Horizontally it spreads with a
 * random acceleration, and vertically it accelerates in the direction of velocityY.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Rect;

import java.security.SecureRandom;

public class SinkParticle extends Particle {


    public SinkParticle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                        float velocityX, float velocityY, int times, float shakeEndValue) {
        super(color, baseRadius, dst, secureRandom, endValue, velocityX, velocityY, times, shakeEndValue);
        // 只是从左右两边的其中一边蔓延
        boolean directionXFlag = secureRandom.nextBoolean();
        if (directionXFlag) {
            dirFlag = -1;
        }
        startValue = shakeEndValue + 1.2f * secureRandom.nextFloat();
        // The start is offset only to the right of center, by up to 2 * baseRadius.
        startX = dst.centerX() + 2 * baseRadius * secureRandom.nextFloat();
        startY = dst.centerY();
        gx = (radiusPar / baseRadius) * 9f * secureRandom.nextFloat();
        gy = (radiusPar / baseRadius) * 3f;

        // Gives the acceleration the same sign as velocityY, so the particle speeds up in the
        // direction it already moves. A velocityY of 0 keeps gy positive.
        if (velocityY < 0) {
            gy = -gy;
        }
    }

    @Override
    public void baseCalculateMove(float value) {
        if (!shake(value)) {
            if (value >= this.startValue) {
                count = times * (value - startValue);
                // Same form as in BlowOutParticle but with 0.03 in place of 0.01. A zero startVX
                // keeps the particle on its start column.
                curX = startX + dirFlag * (startVX * count + gx * 0.5f * count * count) * 0.03f * startVX;
                curY = startY + startVY * count + (gy * 0.5f * count * count) * 1f;
                // For example, endValue 2, startValue 0.5 and value 1.5 give (2 − 1) / 1.5 ≈ 0.67.
                alpha = (endValue - (value - startValue)) / (endValue - startValue);
            } else {
                alpha = 0;
                curX = startX;
                curY = startY;
                count = 0;
            }
        }
    }

}
