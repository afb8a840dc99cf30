/*
 * Extends the render contract with changeSource, which GLThread calls when its static
 * source-change flag is set.
 */
package com.vivo.effectengine.keyguard.layer;

public interface GLRender extends BaseTextureView.BaseRender {
    void changeSource();
}
