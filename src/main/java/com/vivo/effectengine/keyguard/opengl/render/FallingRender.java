package com.vivo.effectengine.keyguard.opengl.render;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Node;

/**
 * Particles that fall from just above the top edge. One more joins each frame until count is
 * reached, so after clearCount the effect builds up again from the top. A particle that leaves the
 * bottom starts again at the top, and one that drifts off a side comes back on the other.
 */
public abstract class FallingRender extends ParticleRender {
    /**
     * Just outside the visible -1..1, so particles enter and leave unseen.
     */
    protected static final float EDGE = 1.05f;

    protected FallingRender(EngineWidgetRoot root, Node node, int defaultCount, float defaultSize,
            float defaultSpeed) {
        super(root, node, defaultCount, defaultSize, defaultSpeed);
    }

    /**
     * Places particle i at a random x on the top edge with its speed and alpha.
     */
    protected abstract void spawn(int i);

    protected float randomX() {
        return mRandom.nextFloat() * 2f * EDGE - EDGE;
    }

    @Override
    protected void step() {
        if (mCount < mMaxCount) {
            spawn(mCount);
            mCount++;
        }
        for (int i = 0; i < mCount; i++) {
            mX[i] += mVX[i];
            mY[i] -= mVY[i];
            if (mY[i] < -EDGE) {
                spawn(i);
            } else if (mX[i] > EDGE) {
                mX[i] -= 2f * EDGE;
            } else if (mX[i] < -EDGE) {
                mX[i] += 2f * EDGE;
            }
        }
    }
}
