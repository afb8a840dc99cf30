package com.vivo.effectengine.keyguard.parallax;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * The window parallax layers drawn with the scale shaders: the device tilt also zooms each layer
 * and drives the swirl, and fuzzy layers are box-blurred.
 */
public class ScaleParallaxRender extends WindowParallaxRender {
    /**
     * Tilt, in degrees from the starting position, at which zoom and swirl are full.
     */
    private static final float FULL_TILT = 90f;

    private float mScale = 0.1f;
    private boolean mFuzzy;
    private float mBlur = 1f;
    private float mRadius;
    private float mRotateRate;

    private int mAlphaLocation;
    private int mFuzzyLocation;
    private int mRadiusLocation;
    private int mRotateRateLocation;
    private int mTexSizeLocation;
    private int mBlurXLocation;
    private int mBlurYLocation;

    public ScaleParallaxRender(Context c) {
        super(c, ParallaxShaders.SCALE_VERTEX_SHADER, ParallaxShaders.SCALE_FRAGMENT_SHADER);
    }

    /**
     * @param scale      extra zoom at full tilt, e.g. 0.1 draws layers 10% larger
     * @param fuzzy      blur the layers
     * @param blur       blur step in texels
     * @param radius     swirl radius in texels around the texture centre; 0 turns it off
     * @param rotateRate swirl angle in radians at full tilt
     */
    public void setEffect(float scale, boolean fuzzy, float blur, float radius, float rotateRate) {
        mScale = scale;
        mFuzzy = fuzzy;
        mBlur = blur;
        mRadius = radius;
        mRotateRate = rotateRate;
    }

    /**
     * Share of full tilt, 0..1.
     */
    private float getTilt() {
        return Math.min(1f, (Math.abs(xAngle) + Math.abs(yAngle)) / FULL_TILT);
    }

    @Override
    public void setUniform() {
        super.setUniform();
        mAlphaLocation = GLES20.glGetUniformLocation(mProgram, "alpha");
        mFuzzyLocation = GLES20.glGetUniformLocation(mProgram, "fuzzy");
        mRadiusLocation = GLES20.glGetUniformLocation(mProgram, "radius");
        mRotateRateLocation = GLES20.glGetUniformLocation(mProgram, "rotateRate");
        mTexSizeLocation = GLES20.glGetUniformLocation(mProgram, "texSize");
        mBlurXLocation = GLES20.glGetUniformLocation(mProgram, "blurX");
        mBlurYLocation = GLES20.glGetUniformLocation(mProgram, "blurY");
    }

    @Override
    protected void updateParameter(int i) {
        super.updateParameter(i);
        float tilt = getTilt();
        float zoom = 1f + mScale * tilt;
        GLES20.glUniform1f(mSx, mLayerInfoList.get(i).getScaleX() * zoom);
        GLES20.glUniform1f(mSy, mLayerInfoList.get(i).getScaleY() * zoom);

        Bitmap bitmap = mBitmap.get(i);
        float width = bitmap == null ? 1f : bitmap.getWidth();
        float height = bitmap == null ? 1f : bitmap.getHeight();
        GLES20.glUniform2f(mTexSizeLocation, width, height);
        GLES20.glUniform1f(mAlphaLocation, tilt);
        GLES20.glUniform1f(mRadiusLocation, mRadius);
        GLES20.glUniform1f(mRotateRateLocation, mRotateRate);
        // The shader blurs only when fuzzy is exactly 1.
        GLES20.glUniform1f(mFuzzyLocation, mFuzzy ? 1f : 0f);
        GLES20.glUniform1f(mBlurXLocation, mBlur / width);
        GLES20.glUniform1f(mBlurYLocation, mBlur / height);
    }
}
