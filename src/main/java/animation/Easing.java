/*
 * Maps a progress value t, normally from 0 to 1, onto a shaped curve for animation timing. Each
 * curve family has In, Out and InOut variants. A public family method such as quad or bounce picks
 * the variant from a mode string. interpolate first splits a combined flag into a family and a
 * mode, then calls that family method. The class holds no fields, so one instance can serve any
 * number of animations and calls need no particular order; each curve gives 0 at t = 0 and 1, up
 * to float rounding, at t = 1, while the Back and Elastic curves pass outside 0 to 1 in between.
 */
package animation;

import util.EffectEngineLog;

public class Easing {

    private float inOutQuad(float t) {
        // Doubling maps the first half of the input onto 0..1 for the accelerating branch, and the
        // else branch handles 1..2. Example: t = 0.25 becomes 0.5 and returns 0.125, while t =
        // 0.75 becomes 1.5, then 0.5, giving (0.5 * -1.5 - 1) * -0.5 = 0.875.
        t *= 2.0F;
        if (t < 1.0D) {
            return 0.5F * t * t;
        } else {
            --t;
            return (t * (t - 2.0F) - 1.0F) * -0.5F;
        }
    }

    private float outQuad(float t) {
        // This is 1 - (1 - t)^2 multiplied out; t = 0.5 gives 1.5 * 0.5 = 0.75.
        return (2.0F - t) * t;
    }

    private float inQuart(float t) {
        return t * t * t * t;
    }

    private float inOutQuart(float t) {
        t *= 2.0F;
        if (t < 1.0F) {
            return 0.5F * t * t * t * t;
        } else {
            // Shifting by 2 puts the second half into -1..0 so the even power mirrors the first
            // half; t = 1.5 becomes -0.5 and returns (2 - 0.0625) * 0.5 = 0.96875.
            t -= 2.0F;
            return (2.0F - t * t * t * t) * 0.5F;
        }
    }

    private float outQuart(float t) {
        // Shifting t into -1..0 makes the curve a mirror of inQuart: t = 0.5 becomes -0.5 and
        // returns 1 - 0.0625 = 0.9375.
        --t;
        return 1.0F - t * t * t * t;
    }

    private float inQuint(float t) {
        return t * t * t * t * t;
    }

    private float inOutQuint(float t) {
        t *= 2.0F;
        if (t < 1.0F) {
            return 0.5F * t * t * t * t * t;
        } else {
            // With an odd power the shifted value stays negative, hence the + 2; t = 1.5 becomes
            // -0.5 and returns (-0.03125 + 2) * 0.5 = 0.984375.
            t -= 2.0F;
            return (t * t * t * t * t + 2.0F) * 0.5F;
        }
    }

    private float outQuint(float t) {
        --t;
        return t * t * t * t * t + 1.0F;
    }

    private float inSine(float t) {
        // Rises along a quarter cosine wave; t = 0.5 gives 1 - cos(PI / 4), about 0.293.
        return (float)(1.0D - Math.cos(t * Math.PI / 2.0D));
    }

    private float inOutSine(float t) {
        return (float)((1.0D - Math.cos(t * Math.PI)) * 0.5D);
    }

    private float outSine(float t) {
        return (float)Math.sin(t * Math.PI / 2.0D);
    }

    private float inBack(float t) {
        // Dips below zero before rising: t = 0.5 gives 0.25 * (1.35079 - 1.70158), about -0.0877.
        return t * t * (2.70158F * t - 1.70158F);
    }

    private float inOutBack(float t) {
        t *= 2.0F;
        if (t < 1.0F) {
            return t * t * (t * 3.5949094F - 2.5949094F) * 0.5F;
        } else {
            t -= 2.0F;
            return (t * t * (t * 3.5949094F + 2.5949094F) + 2.0F) * 0.5F;
        }
    }

    private float outBack(float t) {
        // Overshoots past 1 before settling: t = 0.5 becomes -0.5 and returns 0.25 * 0.35079 + 1,
        // about 1.0877.
        --t;
        return t * t * (2.70158F * t + 1.70158F) + 1.0F;
    }

    private float inBounce(float t) {
        // Mirrors outBounce in both axes, so the bounces happen near the start instead of the end.
        return 1.0F - this.outBounce(1.0F - t);
    }

    private float inOutBounce(float t) {
        float doubled = t * 2.0F;
        // Each half runs a full bounce curve on the doubled input and squeezes it into half the
        // output range; t = 0.75 gives (outBounce(0.5) + 1) * 0.5 = (0.765625 + 1) * 0.5 =
        // 0.8828125.
        return t < 0.5F ? (1.0F - this.outBounce(1.0F - doubled)) * 0.5F : (this.outBounce(doubled - 1.0F) + 1.0F) * 0.5F;
    }

    private float outBounce(float t) {
        // Picks one of four parabola segments by where t falls, each with the factor 7.5625 and a
        // higher floor. Example: t = 0.5 lands in the second segment, where shifted = -0.04545456
        // gives 0.015625 + 0.75 = 0.765625. At t = 1 the last segment gives 0.015625 + 0.984375,
        // about 1.
        if (t < 0.36363637F) {
            return 7.5625F * t * t;
        } else {
            float shifted;
            if (t < 0.72727275F) {
                shifted = t - 0.54545456F;
                return 7.5625F * shifted * shifted + 0.75F;
            } else if (t < 0.90909094F) {
                shifted = t - 0.8181818F;
                return 7.5625F * shifted * shifted + 0.9375F;
            } else {
                shifted = t - 0.95454544F;
                return 7.5625F * shifted * shifted + 0.984375F;
            }
        }
    }

    private float inCirc(float t) {
        // Follows the lower arc of a unit circle; t = 0.6 gives 1 - sqrt(0.64) = 0.2.
        return (float)(1.0D - Math.sqrt((double)(1.0F - t * t)));
    }

    private float inOutCirc(float t) {
        t *= 2.0F;
        // In the second half the compound assignment subtracts 2 from t before the product is
        // taken, so t = 0.75 doubles to 1.5, becomes -0.5 and returns (sqrt(0.75) + 1) * 0.5,
        // about 0.933.
        return t < 1.0F ? (float)((1.0D - Math.sqrt((double)(1.0F - t * t))) * 0.5D) : (float)((Math.sqrt((double)(1.0F - (t -= 2.0F) * t)) + 1.0D) * 0.5D);
    }

    private float outCirc(float t) {
        --t;
        return (float)Math.sqrt((double)(1.0F - t * t));
    }

    private float inCubic(float t) {
        return t * t * t;
    }

    private float inOutCubic(float t) {
        t *= 2.0F;
        if (t < 1.0F) {
            return 0.5F * t * t * t;
        } else {
            t -= 2.0F;
            return 0.5F * t * t * t + 1.0F;
        }
    }

    private float outCubic(float t) {
        --t;
        return t * t * t + 1.0F;
    }

    private float inElastic(float t) {
        // Exact 0 and 1 are returned directly rather than taken from the oscillating formula.
        if (t == 0.0F) {
            return 0.0F;
        } else if (t == 1.0F) {
            return 1.0F;
        } else {
            --t;
            // With t shifted into -1..0, the power of 2 grows from 2^-10 toward 1, so the swings
            // widen toward the end, and the sign is flipped.
            return (float)(-(Math.pow(2.0D, (double)(10.0F * t)) * Math.sin((t - 0.075F) * 20.943950191694146D)));
        }
    }

    private float inOutElastic(float t) {
        if (t == 0.0F) {
            return 0.0F;
        }
        t *= 2.0F;
        // A doubled input of 2 or more, which covers every t of 1 or above, returns exactly 1.
        if (t >= 2.0F) {
            return 1.0F;
        }
        float shifted = t - 1.0F;
        if (t < 1.0F) {
            return (float)(Math.pow(2.0D, (double)(10.0F * shifted)) * -0.5D * Math.sin((shifted - 0.1125F) * 2.0F * Math.PI / 0.45F));
        }
        return (float)(Math.pow(2.0D, (double)(-10.0F * shifted)) * 0.5D * Math.sin((shifted - 0.1125F) * 2.0F * Math.PI / 0.45F)) + 1.0F;
    }

    private float outElastic(float t) {
        if (t == 0.0F) {
            return 0.0F;
        } else if (t == 1.0F) {
            return 1.0F;
        } else {
            // The factor 2^(-10t) shrinks the oscillation around 1 as t grows; t = 0.5 scales it
            // by 2^-5 = 0.03125.
            return (float)(Math.pow(2.0D, (double)(-10.0F * t)) * Math.sin((t - 0.075F) * 20.943950191694146D) + 1.0D);
        }
    }

    private float inExpo(float t) {
        // At t = 0 the formula would give 2^-10, about 0.000977, so 0 is returned exactly instead.
        return t == 0.0F ? 0.0F : (float)Math.pow(2.0D, (double)(10.0F * (t - 1.0F)));
    }

    private float inOutExpo(float t) {
        if (t == 0.0F) {
            return 0.0F;
        } else if (t == 1.0F) {
            return 1.0F;
        } else {
            float doubled = t * 2.0F;
            float shifted = doubled - 1.0F;
            // Both halves work on doubled - 1: t = 0.25 gives 2^-5 * 0.5 = 0.015625, and t = 0.75
            // gives (2 - 2^-5) * 0.5 = 0.984375.
            return doubled < 1.0F ? (float)(Math.pow(2.0D, (double)(10.0F * shifted)) * 0.5D) : (float)((2.0D - Math.pow(2.0D, (double)(-10.0F * shifted))) * 0.5D);
        }
    }

    private float outExpo(float t) {
        // At t = 1 the formula would give 1 - 2^-10, so 1 is returned exactly instead.
        return t == 1.0F ? 1.0F : (float)(1.0D - Math.pow(2.0D, (double)(-10.0F * t)));
    }

    private float inQuad(float t) {
        return t * t;
    }

    /**
     * The mode must be exactly "In" or "Out"; any other value, null included, selects the InOut
     * curve. Every family method below applies the same rule.
     */
    public float quart(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inQuart(t);
        } else {
            return "Out".equals(mode) ? this.outQuart(t) : this.inOutQuart(t);
        }
    }

    public float quint(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inQuint(t);
        } else {
            return "Out".equals(mode) ? this.outQuint(t) : this.inOutQuint(t);
        }
    }

    public float sine(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inSine(t);
        } else {
            return "Out".equals(mode) ? this.outSine(t) : this.inOutSine(t);
        }
    }

    /**
     * Splits a flag such as "SineFun_In" into the family before "Fun" ("Sine") and the mode after
     * it ("In"), then runs that family method. Families match by prefix, so "Quad2Fun_In" still
     * uses quad. A flag whose family matches none returns t unchanged, and so does a flag without
     * "Fun", after a warning is logged.
     */
    public float interpolate(String flag, float t) {
        int index = flag.indexOf("Fun");
        if (index >= 0) {
            String type = flag.substring(0, index);
            // the mode starts one character after "Fun"
            String mode = flag.substring(index + 4);
            if (type.startsWith("Sine")) {
                t = sine(mode, t);
            } else if (type.startsWith("Quad")) {
                t = quad(mode, t);
            } else if (type.startsWith("Cubic")) {
                t = cubic(mode, t);
            } else if (type.startsWith("Quart")) {
                t = quart(mode, t);
            } else if (type.startsWith("Quint")) {
                t = quint(mode, t);
            } else if (type.startsWith("Expo")) {
                t = expo(mode, t);
            } else if (type.startsWith("Circ")) {
                t = circ(mode, t);
            } else if (type.startsWith("Back")) {
                t = back(mode, t);
            } else if (type.startsWith("Elastic")) {
                t = elastic(mode, t);
            } else if (type.startsWith("Bounce")) {
                t = bounce(mode, t);
            }
        } else {
            EffectEngineLog.logWarning("VarSpeedFun", "VarSpeedFlag is not right.");
        }

        return t;
    }

    public float back(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inBack(t);
        } else {
            return "Out".equals(mode) ? this.outBack(t) : this.inOutBack(t);
        }
    }

    public float bounce(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inBounce(t);
        } else {
            return "Out".equals(mode) ? this.outBounce(t) : this.inOutBounce(t);
        }
    }

    public float circ(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inCirc(t);
        } else {
            return "Out".equals(mode) ? this.outCirc(t) : this.inOutCirc(t);
        }
    }

    public float cubic(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inCubic(t);
        } else {
            return "Out".equals(mode) ? this.outCubic(t) : this.inOutCubic(t);
        }
    }

    public float elastic(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inElastic(t);
        } else {
            return "Out".equals(mode) ? this.outElastic(t) : this.inOutElastic(t);
        }
    }

    public float expo(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inExpo(t);
        } else {
            return "Out".equals(mode) ? this.outExpo(t) : this.inOutExpo(t);
        }
    }

    public float quad(String mode, float t) {
        if ("In".equals(mode)) {
            return this.inQuad(t);
        } else {
            return "Out".equals(mode) ? this.outQuad(t) : this.inOutQuad(t);
        }
    }
}
