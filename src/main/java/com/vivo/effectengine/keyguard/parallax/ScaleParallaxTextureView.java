package com.vivo.effectengine.keyguard.parallax;

import util.EngineUtils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * The ScaleParallax view: up to two Layer children that zoom, swirl and blur with the tilt.
 */
@SuppressLint("ViewConstructor")
public class ScaleParallaxTextureView extends ParallaxTextureView {
    public static final String TAG = "ScaleParallax";

    private ScaleParallaxRender mRender = new ScaleParallaxRender(mContext);

    public ScaleParallaxTextureView(Context context, Element e, EngineWidgetRoot engineWidgetRoot) {
        super(context, e, engineWidgetRoot);
        init(mRender);
        parseElement(e);
        setControlMode(0);
    }

    /**
     * Attributes: scale (0.1), fuzzy ("true" blurs), blur (1 texel), radius (0, no swirl) and
     * rotateRate (0).
     */
    @Override
    public boolean parseElement(Element e) {
        mRender.setEffect(EngineUtils.getFloatAttribute(e, "scale", 0.1f),
                EngineUtils.getBooleanAttribute(e, "fuzzy", false),
                EngineUtils.getFloatAttribute(e, "blur", 1f),
                EngineUtils.getFloatAttribute(e, "radius", 0f),
                EngineUtils.getFloatAttribute(e, "rotateRate", 0f));
        return super.parseElement(e);
    }
}
