/*
 * Stand-in for the vendor liquid render engine's ImageProcessRenderEngine (com.vivo.videoshortprocess),
 * which no package registry serves. Only the parameter holders FluidsEffectSupport fills are here.
 */
package com.vivo.videoshortprocess;

public class ImageProcessRenderEngine {

    /**
     * Parameters of the liquid effect. Positions and radii are in the engine's scene units.
     */
    public static class LiquidParam {
        public float gravityX;
        public float gravityY;
        public float viscosity;
        public float waterAlpha;
        public float waterAlphaThreshold;
        public float addWaterCenterX;
        public float addWaterCenterY;
        public float addWaterRadius;
        /**
         * Share of the container filled with water, 0..1.
         */
        public float currentWaterRatio;
        public float intensity;
        public int LiquidColor;
        public boolean isAddWater;
        public boolean isDeleteWater;
        /**
         * Frames per second the effect is stepped at.
         */
        public int updateRate;
        /**
         * Run length of one start, in ms.
         */
        public long effectTime;
        /**
         * Set by the engine: above 0 while a new frame should be drawn.
         */
        public int needFresh;
        public Wall waterContainer;
        public Wall[] walls;
    }

    /**
     * A polygon given as x, y pairs, with its density.
     */
    public static class Wall {
        public float[] shapeArray;
        public float density;
    }
}
