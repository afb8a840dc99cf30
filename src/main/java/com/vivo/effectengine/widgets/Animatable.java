/*
 * Contract for objects advanced by a time value until they report finished.
 */
package com.vivo.effectengine.widgets;

public interface Animatable {
    boolean isFinished();

    void update(long t);
}
