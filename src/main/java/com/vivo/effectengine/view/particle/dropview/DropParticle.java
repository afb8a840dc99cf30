/*
 * Holds one particle's mutable state; DropItem sets, moves, draws and hit-tests it, reusing matrix
 * every frame.
 */
package com.vivo.effectengine.view.particle.dropview;

import android.graphics.Matrix;

/**
 * 粒子类
 */
class DropParticle {
    float scale;
    float currentScale;
    float positionX;
    float positionY;
    float velocityX;
    float velocityY;
    int angle;
    int angleVelocity;
    Matrix matrix = new Matrix();
    float pivotX;
    float pivotY;
}
