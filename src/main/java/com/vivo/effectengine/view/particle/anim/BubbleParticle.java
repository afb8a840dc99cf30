/*
 * Particle that moves outward from a given point, along the ray from the center of dst through
 * that point, and fades as it goes. initAnimParam must run before baseCalculateMove. It sets the
 * start point and the per-axis travel factors, which stay 0 until then. baseCalculateMove scales
 * those factors by an eased progress. There is no shake phase and no delayed start.
 */
package com.vivo.effectengine.view.particle.anim;

import android.graphics.Rect;

import java.security.SecureRandom;

public class BubbleParticle extends Particle {
    private float mFactorX;
    private float mFactorY;

    public BubbleParticle(int color, int baseRadius, Rect dst, SecureRandom secureRandom, float endValue,
                          float velocityX, float velocityY, int times, float shakeEndValue) {
        super(color, baseRadius, dst, secureRandom, endValue, velocityX, velocityY, times, shakeEndValue);

        gx = (radiusPar / baseRadius) * 9f * secureRandom.nextFloat();
        gy = (radiusPar / baseRadius) * 9f * secureRandom.nextFloat();

    }

    private float transform(float value) {
        // The fourth root eases out. A progress of 0.0625 already gives 0.5, so most of the travel
        // happens early.
        return (float) Math.pow(value, 0.25);
    }

    @Override
    public void baseCalculateMove(float value) {
        // Progress runs from 0 to 1 as value goes from 0 to endValue, and alpha falls from 1 to 0
        // along it.
        float realvalue = value / endValue;
        alpha = 1.0f - realvalue;
        float transx = transform(realvalue);
        curX = startX + mFactorX * transx;
        curY = startY + mFactorY * transx;

    }

    public void initAnimParam(float viewX, float viewY) {
        float centerX = dst.exactCenterX();
        float centerY = dst.exactCenterY();
        startX = viewX;
        startY = viewY;
        float offsetX = startX - centerX;
        float offsetY = startY - centerY;
        // acos gives an angle in [0, π]. Flipping it for a negative offsetY extends it to the full
        // circle. A point equal to the center gives 0/0 and a NaN angle.
        double ratio = Math.acos(offsetX / Math.sqrt(offsetX * offsetX + offsetY * offsetY));
        if (offsetY < 0) {
            ratio = Math.PI * 2 - ratio;
        }
        // count is fixed at its final value, so the factors hold the full travel. For example,
        // times 10 and endValue 1 give count 10.
        count = times * endValue;
        mFactorX = (float) (startVX * gx * count * 0.3f * Math.cos(ratio));
        // Both factors use startVX, and startVY does not enter this particle's motion.
        mFactorY = (float) (startVX * gy * count * 0.3f * Math.sin(ratio));
    }
}
