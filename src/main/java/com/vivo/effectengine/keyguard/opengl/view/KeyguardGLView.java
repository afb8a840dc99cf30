package com.vivo.effectengine.keyguard.opengl.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.vivo.effectengine.keyguard.opengl.render.ParticleRender;

/**
 * Translucent GL surface above the keyguard view that draws one particle effect continuously.
 */
@SuppressLint("ViewConstructor")
public class KeyguardGLView extends GLSurfaceView {
    private final ParticleRender mRenderer;

    public KeyguardGLView(Context context, ParticleRender renderer) {
        super(context);
        mRenderer = renderer;
        setEGLContextClientVersion(2);
        // An alpha channel and a translucent surface on top let the keyguard show through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public ParticleRender getRenderer() {
        return mRenderer;
    }
}
