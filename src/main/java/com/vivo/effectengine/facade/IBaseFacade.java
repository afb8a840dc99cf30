/*
 * Lifecycle hooks each facade implements: pause, resume and clean-up.
 */
package com.vivo.effectengine.facade;

public interface IBaseFacade {

    void onPause();
    void onResume();
    void cleanUp();
}
