/*
 * Hosts a WindowParallaxRender and feeds it two layer depths read from the element's posZ
 * attribute. The constructor passes the render to init, parses the element, and then sets control
 * mode 0. initShaderParams bounds the parsed depths before handing them to the render.
 */
package com.vivo.effectengine.keyguard.parallax;

import util.EffectEngineLog;

import android.annotation.SuppressLint;
import android.content.Context;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;

@SuppressLint("ViewConstructor")
public class WindowParallaxTextureView extends ParallaxTextureView {
    public static final String TAG = "WindowParallax";

    // The render's default depths, kept when posZ is missing or short.
    private float mPosZ1 = -3f;
    private float mPosZ2 = -1.5f;

    /**
     * Field initialisers run after the superclass constructor returns, so the render already
     * exists when init(mRender) is called.
     */
    private WindowParallaxRender mRender = new WindowParallaxRender(mContext);

    public WindowParallaxTextureView(Context context, Element e, EngineWidgetRoot engineWidgetRoot) {
        super(context,e,engineWidgetRoot);
        init(mRender);
        parseElement(e);
        setControlMode(0);
    }

    @Override
    protected void initShaderParams() {
        // Clamps layer 0's depth to [-5, 0]; for example, -7 becomes -5 and 2 becomes 0.
        if (mPosZ1 > 0f) {
            mPosZ1 = 0f;
        }else if (mPosZ1 < -5f){
            mPosZ1 = -5f;
        }
        mRender.setPositionZ(mPosZ1, 0);

        // Only positive values are replaced for layer 1; negative depths pass through unchanged.
        if (mPosZ2 > 0f){
            mPosZ2 = 1f;
        }
        mRender.setPositionZ(mPosZ2, 1);
    }

    @Override
    public boolean parseElement(Element e) {
        try {
            // posZ needs at least two ';'-separated floats, e.g. "-3;-1.5", and extra parts are
            // ignored. A missing attribute or fewer parts is logged and returns false, but the
            // base element is still parsed.
            String[] posZs = new String[2];

            String positionZ = e.getAttribute("posZ");
            if (positionZ != null && !positionZ.isEmpty()){
                String[] tempZs = positionZ.split(";");
                for (int i = 0; i < posZs.length && i < tempZs.length; i++) {
                    posZs[i] = tempZs[i];
                }
            }
            boolean posZOk = true;
            try {
                // On short input posZs[1] is null, so parsing it throws and is caught. mPosZ1
                // keeps its newly parsed value even when the second parse fails.
                mPosZ1 = Float.parseFloat(posZs[0]);
                mPosZ2 = Float.parseFloat(posZs[1]);
            } catch (Exception posEx) {
                EffectEngineLog.logInfo( TAG,"parseElement error: " + posEx);
                posZOk = false;
            }
            return super.parseElement(e) && posZOk;
        } catch (Exception ex){
            EffectEngineLog.logInfo( TAG,"parseElement error: " + ex);
            return false;
        }
    }
}
