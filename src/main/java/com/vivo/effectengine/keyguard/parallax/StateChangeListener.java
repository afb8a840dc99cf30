package com.vivo.effectengine.keyguard.parallax;

/**
 * Lifecycle of a lock-screen GL layer view, driven by ZookingSupport.
 */
public interface StateChangeListener {
    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
