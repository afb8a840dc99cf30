/*
 * Interpolates an int in a straight line from startValue to endValue over duration milliseconds of
 * wall-clock time, counted from the last start() call. The caller reads the current value by
 * calling currentValue().
 */
package com.vivo.effectengine.widgets;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntAnimator {

    public static final Companion Companion = new Companion(null);

    private final int startValue;
    private final int endValue;
    private final long duration;

    /**
     * Stays 0 until start() is called, so before that the elapsed time is the whole clock value
     * and currentValue() returns endValue.
     */
    private long startTime;

    public IntAnimator(int startValue, int endValue, long duration) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.duration = duration;
    }

    public final int currentValue() {
        if (duration == 0) return endValue;
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed >= duration) return endValue;
        // Example: start 0, end 100, duration 200 and elapsed 50 give t = 0.25 and a value of 25.
        // The int cast truncates toward zero, so a value of 2.9 becomes 2.
        float t = (float) Math.max(0.0, Math.min(1.0, (float) elapsed / duration));
        return (int) (startValue + (endValue - startValue) * t);
    }

    public final void start() {
        startTime = System.currentTimeMillis();
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
