/*
 * Collects named rate requests as tokens and keeps the highest of them, capped at 60, as the
 * list's maximum. Setting a token's rate first notifies the optional listener with the old and new
 * values, then stores the value and recomputes the maximum while holding the tokens list's lock.
 * createToken takes the same lock while adding.
 */
package com.vivo.effectengine;

import java.util.ArrayList;
import java.util.Iterator;
import util.EffectEngineLog;

public class FramerateTokenList {
    /**
     * 0 until some token is set to a nonzero rate.
     */
    private float maxFramerate;
    private final ArrayList tokens;
    private FramerateListener listener;

    public class FramerateToken {
        protected float framerate;
        private final String name;

        public FramerateToken(String name) {
            this.framerate = 0;
            this.name = name;
        }

        public float getFramerate() {
            return this.framerate;
        }

        /**
         * Equal values are ignored. The listener gets the old value because the field is assigned
         * only after the callback.
         */
        public void setFramerate(float framerate) {
            if (this.framerate != framerate) {
                EffectEngineLog.logDebug("FramerateTokenList",
                        "updateFramerate " + framerate + ", name " + this.name);
                if (listener != null) {
                    listener.onFramerateChanged(this.framerate, framerate);
                }
                this.framerate = framerate;
                updateMaxFramerate();
            }

        }
    }

    public interface FramerateListener {
        void onFramerateChanged(float oldFramerate, float newFramerate);
    }

    public FramerateTokenList() {
        this.tokens = new ArrayList();
    }

    /**
     * For example, tokens at 30 and 90 give 60. The negated test also turns NaN into 60, since any
     * comparison with NaN is false.
     */
    private void updateMaxFramerate() {
        synchronized (this.tokens) {
            float frameRate = 0f;
            Iterator it = this.tokens.iterator();
            while (it.hasNext()) {
                FramerateToken token = (FramerateToken) it.next();
                if (token.framerate > frameRate) {
                    frameRate = token.framerate;
                }
            }
            if (!(frameRate <= 60f)) {
                frameRate = 60f;
            }
            this.maxFramerate = frameRate;
        }
    }

    public FramerateToken createToken(String name) {
        FramerateToken token = new FramerateToken(name);
        synchronized (this.tokens) {
            this.tokens.add(token);
        }
        return token;
    }

    public float getMaxFramerate() {
        return this.maxFramerate;
    }

    public void setListener(FramerateListener listener) {
        this.listener = listener;
    }

}
