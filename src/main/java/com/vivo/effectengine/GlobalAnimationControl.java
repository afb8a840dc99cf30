/*
 * Holds two switches, a general animation-disabled flag and a launcher-interception flag; each
 * check logs its result and returns the inverse of its flag.
 */
package com.vivo.effectengine;

import util.EffectEngineLog;

public class GlobalAnimationControl {
    private boolean animationDisabled;
    private boolean launcherAnimationDisabled;

    public GlobalAnimationControl() {
        launcherAnimationDisabled = false;
    }

    public boolean canPlayAnimation() {
        EffectEngineLog.logInfo("GlobalAnimationControl",
                "canPlayAnimation " + !this.animationDisabled);
        return !this.animationDisabled ? true : false;
    }

    public boolean canPlayLauncherAnimation() {
        EffectEngineLog.logInfo("GlobalAnimationControl",
                "canPlayLauncherAnimation " + !this.launcherAnimationDisabled);
        return !this.launcherAnimationDisabled ? true : false;
    }

    /**
     * Stores the inverse, so passing false disables animation.
     */
    public void setCanPlayAnimation(boolean b) {
        this.animationDisabled = !b;
    }

    /**
     * Passing true intercepts launcher animation and makes canPlayLauncherAnimation return false.
     */
    public void setLauncherAnimationIntercepted(boolean b) {
        this.launcherAnimationDisabled = b;
    }

}
