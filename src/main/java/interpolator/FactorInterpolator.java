package interpolator;

import android.animation.TimeInterpolator;

/**
 * A spring: overshoots and settles on 1 in damped swings. factor is the length of one swing as a
 * fraction of the animation, so a smaller factor swings more often. A factor of 0 or less gives a
 * linear move.
 */
public class FactorInterpolator implements TimeInterpolator {
    private final float factor;

    public FactorInterpolator(float factor) {
        this.factor = factor;
    }

    @Override
    public float getInterpolation(float input) {
        if (factor <= 0) {
            return input;
        }
        return (float) (Math.pow(2, -10 * input)
                * Math.sin((input - factor / 4) * (2 * Math.PI) / factor) + 1);
    }
}
