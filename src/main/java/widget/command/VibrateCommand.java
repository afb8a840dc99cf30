/*
 * Plays a haptic effect chosen by strength level and repeated loop times, with a default of 1. The
 * effect text for the level is loaded once in the constructor. Each play builds a new
 * DynamicEffect and HapticPlayer from that text and records the time that the throttle in
 * doPerform compares against.
 */
package widget.command;

import android.os.DynamicEffect;
import android.os.HapticPlayer;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.EngineUtils;
import util.ParseUtils;

public class VibrateCommand extends BaseCommand {

    private int loopCount;
    private int level;
    private String effectPath;
    private long lastVibrateTime;

    public VibrateCommand(EngineWidgetRoot widgetRoot, Element element) {
        super(widgetRoot);

        String loopStr = element.getAttribute("loop");
        loopCount = !TextUtils.isEmpty(loopStr) ? ParseUtils.parseInt(loopStr) : 1;

        String levelStr = element.getAttribute("level");

        // The parsed level is kept only if it is 1, 2 or 3; a missing level or any other value
        // falls back to normal.
        if (TextUtils.isEmpty(levelStr) || !VibrationHelper.isValidLevel((level = ParseUtils.parseInt(levelStr)))) {
            level = VibrationHelper.LEVEL_NORMAL;
        }

        effectPath = VibrationHelper.readEffectText(root.getContext(), level);

        active = EngineUtils.getBooleanAttribute(element, "isGamePadOn", false);
        EffectEngineLog.logInfo("VibrateCommand", "VibrateCommand, " + loopCount + ", " + level + ", " + active);
    }

    private void vibrate() {
        DynamicEffect effect = DynamicEffect.create(effectPath);
        new HapticPlayer(effect).start(loopCount);
        // This starts at 0, so the first perform always plays.
        lastVibrateTime = System.currentTimeMillis();
    }

    /**
     * Plays the haptic effect at most once a second, not in widget mode.
     */
    @Override
    protected void doPerform() {
        if (System.currentTimeMillis() - lastVibrateTime > 1000 && !root.isWidget()) {
            vibrate();
        }
    }

}
