/*
 * An object that reports a boolean current state and can post an invalidate request.
 */
package com.vivo.effectengine;

public interface StateInvalidator {
    boolean getCurrentState();
    void postInvalidate();
}
