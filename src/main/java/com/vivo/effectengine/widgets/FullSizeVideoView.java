/*
 * Lets a VideoView fill the size its parent offers.
 */
package com.vivo.effectengine.widgets;

import android.content.Context;
import android.widget.VideoView;

public class FullSizeVideoView extends VideoView {
    public FullSizeVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
