/*
 * Restarts a target widget's animation when the command value is "play" in any letter case; any
 * other value makes perform do nothing.
 */
package widget.command;

import app.engine.data.QualifiedName;

import com.vivo.effectengine.EngineWidgetRoot;

import util.EffectEngineLog;

public class AnimationCommand extends PropertyCommand {
    private boolean playing;

    protected AnimationCommand(EngineWidgetRoot root, QualifiedName target, String value) {
        super(root, target, value);
        if (value.equalsIgnoreCase("play")) {
            this.playing = true;
        }

    }

    private boolean shouldRun() {
        EffectEngineLog.logInfo("PropertyCommand", "AnimationProperty action is " + getName());
        // Only the action name "resume" is gated, and then both root checks must allow playback;
        // any other name, null included, runs.
        return !"resume".equals(getName()) || root.canPlayAnimation() && this.root.canPlayLauncherAnimation();
    }

    @Override
    public void perform() {
        if (this.widget != null && this.playing && this.shouldRun()) {
            this.root.resetAnimationStats();
            this.widget.releaseAnimationState();
            this.widget.reset();
        }

    }
}
