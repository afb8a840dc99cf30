/*
 * Pairs a bitmap path with the start time at which LayerFrame shows it.
 */
package com.vivo.effectengine.keyguard.layer;

public class LayerKeyFrame {
    public LayerKeyFrame(String frame, long time) {
        this.mFrame = frame;
        this.mTime = time;
    }

    // 关键帧时间
    long mTime;
    // 图片地址
    String mFrame;
}
