/*
 * Holds drop motion settings; setFallSpeed turns non-positive speeds into 100 and caps speed at
 * 1000 before scaling.
 */
package com.vivo.effectengine.view.particle.dropview;

class DropSettings {
    float fallSpeed;
    float gravityY;
    float gravityX;

    DropSettings() {
    }

    void setFallSpeed(float speed, int i) {
        if (speed <= 0.0f) {
            speed = 100.0f;
        } else if (speed > 1000.0f) {
            speed = 1000.0f;
        }
        this.fallSpeed = 65000.0f / speed * i / 1000.0f;
    }
}
