/*
 * Variant of the all-around particle. It keeps the inherited start, velocities and random signs,
 * but adds the shared shake phase and moves only horizontally, in the direction dirFlag gives.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Rect;

import java.security.SecureRandom;

public class DoubleSideParticle extends AllAroundParticle {
    public DoubleSideParticle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                              float velocityX, float velocityY, int times, float shakeEndValue) {
        super(color, baseRadius, dst, secureRandom, endValue, velocityX, velocityY, times, shakeEndValue);
    }

    @Override
    public void baseCalculateMove(float value) {
        if (!shake(value)) {
            if (value >= this.startValue) {
                count = times * (value - startValue);
                curX = startX + dirFlag * startVX * gx * count * 0.3f;
                // Alpha is measured from the elapsed time rather than from value itself. With
                // endValue 1 and startValue 0.5, value 0.75 gives (1 − 0.25) / 0.5 = 1.5.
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
