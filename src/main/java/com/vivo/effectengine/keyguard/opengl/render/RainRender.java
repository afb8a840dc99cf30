package com.vivo.effectengine.keyguard.opengl.render;

import android.opengl.GLES20;

import com.vivo.effectengine.EngineWidgetRoot;

import java.nio.FloatBuffer;

import org.w3c.dom.Node;

/**
 * RainEffect: slanted streaks, each a line from the drop back along its path that fades out.
 * Defaults: 150 drops, lines 2 px wide, falling 0.04 per frame.
 */
public class RainRender extends FallingRender {
    /**
     * Streak length, in frames of travel.
     */
    private static final float TAIL_FRAMES = 3f;

    public RainRender(EngineWidgetRoot root, Node node) {
        super(root, node, 150, 2f, 0.04f);
    }

    @Override
    protected void spawn(int i) {
        mX[i] = randomX();
        mY[i] = EDGE;
        mAlpha[i] = 0.3f + 0.5f * mRandom.nextFloat();
        mVY[i] = mSpeed * (0.7f + 0.6f * mRandom.nextFloat());
        // All drops slant the same way, a tenth of the fall speed.
        mVX[i] = 0.1f * mSpeed;
    }

    @Override
    protected int verticesPerParticle() {
        return 2;
    }

    @Override
    protected int drawMode() {
        return GLES20.GL_LINES;
    }

    @Override
    protected void putVertices(FloatBuffer buffer, int i) {
        buffer.put(mX[i]).put(mY[i]).put(mAlpha[i]);
        buffer.put(mX[i] - mVX[i] * TAIL_FRAMES).put(mY[i] + mVY[i] * TAIL_FRAMES).put(0f);
    }
}
