package com.vivo.effectengine.keyguard.parallax;

/**
 * The view a LayerInfo belongs to; a ParallaxTextureView.
 */
public interface ParallaxViewInterface {
}
