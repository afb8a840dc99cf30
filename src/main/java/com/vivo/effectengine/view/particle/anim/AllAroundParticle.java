/*
 * Particle that spreads from the center of dst in a random direction on both axes and has no shake
 * phase. The constructor scales velocities and accelerations by random factors and picks a start
 * time up to 0.5 after shakeEndValue. baseCalculateMove then moves it linearly in count and fades
 * it out.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Rect;

import java.security.SecureRandom;

public class AllAroundParticle extends Particle {
    /**
     * Sign of the Y movement, playing the same role as dirFlag does for X. The constructor sets it
     * to -1 at random.
     */
    private int dirFlagY = 1;

    public AllAroundParticle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                             float velocityX, float velocityY, int times, float shakeEndValue) {
        super(color, baseRadius, dst, secureRandom, endValue, velocityX, velocityY, times, shakeEndValue);
        startX = dst.centerX();
        startY = dst.centerY();
        // The ratio radiusPar / baseRadius grows with the random radius. For example, a ratio of
        // 1.2 gives gx in [0, 10.8).
        gx = (radiusPar / baseRadius) * 9f * secureRandom.nextFloat();
        gy = (radiusPar / baseRadius) * 9f * secureRandom.nextFloat();
        translateXY();
        boolean directionXFlag = secureRandom.nextBoolean();
        if (directionXFlag) {
            dirFlag = -1;
        }
        boolean directionYFlag = secureRandom.nextBoolean();
        if (directionYFlag) {
            dirFlagY = -1;
        }
        startValue = shakeEndValue + 0.5f * secureRandom.nextFloat();

    }

    @Override
    public void baseCalculateMove(float value) {
        if (value >= this.startValue) {
            // count is the time elapsed since startValue, scaled by times. For example, times 10,
            // startValue 0.3 and value 0.5 give count 2.
            count = times * (value - startValue);
            curX = startX + dirFlag * startVX * gx * count * 0.3f;
            curY = startY + dirFlagY * startVY * gy * count * 0.3f;
            // Falls linearly as value rises and reaches 0 when value equals endValue.
            // endValue must differ from startValue.
            alpha = (endValue - value) / (endValue - startValue);
        } else {
            // Before its start time the particle is invisible and parked at the center of dst.
            alpha = 0;
            curX = startX;
            curY = startY;
            count = 0;
        }
    }

    /**
     * Multiplies the velocities by a random factor in [0, 1). The constructor calls it once, and
     * each further call shrinks them again.
     */
    public void translateXY() {
        startVX *= secureRandom.nextFloat();
        startVY *= secureRandom.nextFloat();
    }
}
