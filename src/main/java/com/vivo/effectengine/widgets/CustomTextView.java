/*
 * Applies FontSizeLimitUtils, with argument 4, to every CustomTextView; the two-argument
 * constructor delegates to the three-argument one, so both paths apply it.
 */
package com.vivo.effectengine.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.appcompat.widget.AppCompatTextView;

import util.FontSizeLimitUtils;

@RemoteViews.RemoteView
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after the super constructor, so the text size from the XML attributes is already
        // set when the limit is applied.
        FontSizeLimitUtils.limitTextViewFontSize(context, this, 4);
    }
}
