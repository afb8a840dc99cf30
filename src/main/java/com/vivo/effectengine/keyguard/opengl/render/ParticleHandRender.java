package com.vivo.effectengine.keyguard.opengl.render;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Node;

/**
 * ParticleFollowEffect: every finger move sends a few dots out from the finger in random
 * directions; they fade and shrink away. Defaults: at most 300 dots of 24 px, moving up to 0.01
 * per frame.
 */
public class ParticleHandRender extends ParticleRender {
    private static final int EMIT_PER_MOVE = 3;
    /**
     * Alpha lost per frame, so a dot lives 50 frames.
     */
    private static final float FADE = 0.02f;

    public ParticleHandRender(EngineWidgetRoot root, Node node) {
        super(root, node, 300, 24f, 0.01f);
    }

    /**
     * Moves beyond count live dots add none.
     */
    @Override
    public void handleTouchDrag(float x, float y) {
        synchronized (mLock) {
            for (int n = 0; n < EMIT_PER_MOVE && mCount < mMaxCount; n++) {
                int i = mCount++;
                double angle = mRandom.nextDouble() * 2 * Math.PI;
                float speed = mSpeed * (0.2f + 0.8f * mRandom.nextFloat());
                mX[i] = x;
                mY[i] = y;
                mVX[i] = (float) (Math.cos(angle) * speed);
                mVY[i] = (float) (Math.sin(angle) * speed);
                mAlpha[i] = 1f;
            }
        }
    }

    /**
     * A dot that has faded out is replaced by the last live one.
     */
    @Override
    protected void step() {
        for (int i = 0; i < mCount; i++) {
            mX[i] += mVX[i];
            mY[i] += mVY[i];
            mAlpha[i] -= FADE;
            if (mAlpha[i] <= 0f) {
                int last = --mCount;
                mX[i] = mX[last];
                mY[i] = mY[last];
                mVX[i] = mVX[last];
                mVY[i] = mVY[last];
                mAlpha[i] = mAlpha[last];
                i--;
            }
        }
    }
}
