package interpolator;

import android.animation.TimeInterpolator;

/**
 * Starts and ends slowly: a cosine ease in and out.
 */
public class CustomInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0 + 0.5);
    }
}
