/*
 * Particle that shakes, then waits for a random start up to 0.5 after shakeEndValue. After that it
 * moves along y while jittering horizontally, and it fades to 0 at endValue.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Rect;

import java.security.SecureRandom;

public class ShakeUpParticle extends Particle {
    public ShakeUpParticle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                           float velocityX, float velocityY, int times, float shakeEndValue) {
        super(color, baseRadius, dst, secureRandom, endValue, velocityX, velocityY, times, shakeEndValue);
        // gy lies in [−9 · ratio, 0], so the y travel runs opposite to the sign of startVY.
        gy = (radiusPar / baseRadius) * (-9f) * secureRandom.nextFloat();
        boolean directionXFlag = secureRandom.nextBoolean();
        if (directionXFlag) {
            dirFlag = -1;
        }
        startValue = shakeEndValue + 0.5f * secureRandom.nextFloat();
    }

    @Override
    public void baseCalculateMove(float value) {
        if (!shake(value)) {
            if (value >= this.startValue) {
                count = times * (value - startValue);
                // A fresh random draw on every frame gives a horizontal jitter of 0 to 20 to the
                // right of startX. It does not depend on count or dirFlag.
                curX = startX + secureRandom.nextFloat() * 20;
                curY = startY + this.startVY * gy * count * 0.1f;
                // Falls linearly as value rises and reaches 0 when value equals endValue.
                alpha = (endValue - value) / (endValue - startValue);
            } else {
                alpha = 0;
                curX = startX;
                curY = startY;
                count = 0;
            }
        }
    }

}
