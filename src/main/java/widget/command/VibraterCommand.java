/*
 * Vibrates the device with a two-step pattern, a wait and then a buzz, when performed and the
 * ringer is not silent. The constructor fetches the system Vibrator and a RingerModeUtil and
 * parses loop, spacetime and duration. With loop true, the pattern repeats until stop cancels the
 * vibrator; stop then drops both helpers, so later performs do nothing.
 */
package widget.command;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.RingerModeUtil;

/**
 * <command name="Vibrater" duration="50" spacetime="100" loop="false" />
 */

public class VibraterCommand extends BaseCommand {

    private Vibrator vibrator;
    private RingerModeUtil soundPlayer;
    private long spacing, duration;
    private boolean loop = false;
    /**
     * These defaults apply only when parsing fails; a missing attribute leaves spacing or duration
     * at 0.
     */
    private int defaultSpacing = 50, defaultDuration = 200;

    public VibraterCommand(EngineWidgetRoot widgetRoot, Element element) {
        super(widgetRoot);
        if (vibrator == null) {
            vibrator = (Vibrator) root.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (soundPlayer == null) {
            soundPlayer = new RingerModeUtil(root.getContext());
        }
        final String loopStr = element.getAttribute("loop");
        if (!TextUtils.isEmpty(loopStr)) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any case and false for
                // anything else.
                loop = Boolean.parseBoolean(loopStr);
            } catch (Exception e) {
                EffectEngineLog.logError("VibraterCommand", "get loop attr fail, use default instead!");
                loop = false;
            }
        }
        final String spacingStr = element.getAttribute("spacetime");
        if (!TextUtils.isEmpty(spacingStr)) {
            try {
                // A non-numeric value such as "100ms" makes Integer.valueOf throw, so the default
                // of 50 is used.
                spacing = Integer.valueOf(spacingStr);
            } catch (Exception e) {
                EffectEngineLog.logError("VibraterCommand", "get spacetime attr fail, use default instead!");
                spacing = defaultSpacing;
            }
        }
        final String durationStr = element.getAttribute("duration");
        if (!TextUtils.isEmpty(durationStr)) {
            try {
                duration = Integer.valueOf(durationStr);
            } catch (Exception e) {
                EffectEngineLog.logError("VibraterCommand", "get duration attr fail, use default instead!");
                duration = defaultDuration;
            }
        }
    }

    /**
     * 控制震动
     * 前面的时间：两次连续震动时间的间隔，ms为单位
     * 后面的时间：震动时长，ms为单位
     */
    @Override
    protected void doPerform() {
          if (soundPlayer != null && soundPlayer.isNotSilent()) {
              // Example: spacetime 100 and duration 50 wait 100 ms and then vibrate for 50 ms.
              final long[] pattern = {spacing, duration};
              vibratePattern(pattern, loop);
          }
    }

    @Override
    public void stop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        vibrator = null;
        if (soundPlayer != null) {
            soundPlayer = null;
        }
        super.stop();
    }

    public void vibratePattern(long[] pattern, boolean isRepeat) {
        if (vibrator != null && vibrator.hasVibrator()) {
            if (pattern.length == 2) {
                // Repeat index 0 restarts the pattern from its first element; -1 plays it once.
                vibrator.vibrate(pattern, isRepeat ? 0 : -1);
            }
        }
    }

}
