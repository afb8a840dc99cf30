// Stand-in for the vendor framework class android.os.HapticPlayer: plays a DynamicEffect on the
// application's Vibrator as a one-shot waveform, its segments repeated once per loop.
package android.os;

import android.app.ActivityThread;
import android.content.Context;

public class HapticPlayer {
    private final DynamicEffect effect;

    public HapticPlayer(DynamicEffect effect) {
        this.effect = effect;
    }

    /**
     * Plays the effect loops times (at least once). An effect without segments plays nothing.
     */
    public void start(int loops) {
        int n = effect.timings.length;
        if (n == 0) {
            return;
        }
        int count = Math.max(1, loops);
        long[] timings = new long[n * count];
        int[] amplitudes = new int[n * count];
        for (int i = 0; i < count; i++) {
            System.arraycopy(effect.timings, 0, timings, i * n, n);
            System.arraycopy(effect.amplitudes, 0, amplitudes, i * n, n);
        }
        Context context = ActivityThread.currentApplication();
        Vibrator vibrator = context == null ? null : context.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
        }
    }
}
