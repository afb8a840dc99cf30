package com.vivo.effectengine;

import engineutils.Logger;

/**
 * Two independent switches, both starting enabled. The launcher switch has no effect on
 * canPlayAnimation, and each check logs its result.
 */
public class GlobalAnimationControl {
    private boolean animationDisabled;
    private boolean launcherAnimationDisabled;

    public GlobalAnimationControl() {
        launcherAnimationDisabled = false;
    }

    public boolean canPlayAnimation() {
        Logger.logInfo("GlobalAnimationControl",
                "canPlayAnimation " + !this.animationDisabled);
        return !this.animationDisabled ? true : false;
    }

    public boolean canPlayLauncherAnimation() {
        Logger.logInfo("GlobalAnimationControl",
                "canPlayLauncherAnimation " + !this.launcherAnimationDisabled);
        return !this.launcherAnimationDisabled ? true : false;
    }

    public void setAnimationDisabled(boolean b) {
        this.animationDisabled = b;
    }

    public void setLauncherAnimationDisabled(boolean b) {
        this.launcherAnimationDisabled = b;
    }

}
