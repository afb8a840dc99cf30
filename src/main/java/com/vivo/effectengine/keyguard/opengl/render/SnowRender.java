package com.vivo.effectengine.keyguard.opengl.render;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Node;

/**
 * SnowEffect: round flakes drifting down. A flake's alpha stands for its nearness: nearer flakes
 * are larger, brighter and faster. Defaults: 200 flakes of 8 px, falling 0.004 per frame.
 */
public class SnowRender extends FallingRender {

    public SnowRender(EngineWidgetRoot root, Node node) {
        super(root, node, 200, 8f, 0.004f);
    }

    @Override
    protected void spawn(int i) {
        mX[i] = randomX();
        mY[i] = EDGE;
        mAlpha[i] = 0.4f + 0.6f * mRandom.nextFloat();
        mVY[i] = mSpeed * mAlpha[i];
        // Sideways drift of up to a quarter of the fall speed either way.
        mVX[i] = (mRandom.nextFloat() - 0.5f) * 0.5f * mSpeed;
    }
}
