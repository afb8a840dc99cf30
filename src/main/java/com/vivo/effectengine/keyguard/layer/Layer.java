/*
 * Parses one layer element into a LayerFrame used for drawing. parseLayer reads the size,
 * position, depth, delay and repeat attributes and converts pixels to normalized position and
 * scale; parseSource builds a Source for each Layer-Source descendant. parseElement then hands the
 * sources' key frames and their largest time to the frame. Every stage catches and logs its own
 * exceptions, so a bad element leaves the frame null or partly filled instead of throwing.
 */
package com.vivo.effectengine.keyguard.layer;

import util.EngineUtils;
import util.EffectEngineLog;

import android.os.Looper;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Layer节点解析
 */

public class Layer {
    EngineWidgetRoot mEngineWidgetRoot;
    public static final String TAG = "Multi-Layer";


    private Expression mWidth;
    private Expression mHeight;
    private Expression mX;
    private Expression mY;
    private Expression mZ;
    private String mSrc;
    private float mPosX;
    private float mPosY;
    private float mScaleX;
    private float mScaleY;
    private boolean mStaticCondition;
    private long mSrcDelayTime;
    private int mSrcRepeatTime;

    /**
     * Filled by parseSource in document order.
     */
    private List<Source> mSources = new ArrayList<>();
    private LayerFrame mLayerFrame;

    public Layer(EngineWidgetRoot engineWidgetRoot, Element layer) {
        mEngineWidgetRoot = engineWidgetRoot;
        parseElement(layer);
    }

    private void parseElement(Element layer) {
        try {
            // If parseLayer returns null, setFrameList below throws, the catch logs it and
            // mLayerFrame stays null.
            mLayerFrame = parseLayer(layer);
            parseSource(layer);
            ArrayList<LayerKeyFrame> layerKeyFrames = new ArrayList<>();
            // Becomes the largest Source time, or 0 when there are no sources.
            long maxTime = 0;
            for (Source source : mSources) {
                if (source.getKeyFrame() != null) {
                    layerKeyFrames.add(source.getKeyFrame());
                }
                if (source.getTime() > maxTime) {
                    maxTime = source.getTime();
                }
            }
            mLayerFrame.setFrameList(layerKeyFrames);
            mLayerFrame.setSrcMaxTime(maxTime);
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "parseElement error: " + e);
        }
    }

    private LayerFrame parseLayer(Element layer) {
        LayerFrame resultLayerFrame = null;
        try {
            mSrc = layer.getAttribute("src");
            mWidth = Expression.build(layer.getAttribute("w"), mEngineWidgetRoot);
            mHeight = Expression.build(layer.getAttribute("h"), mEngineWidgetRoot);
            mX = Expression.build(layer.getAttribute("x"), mEngineWidgetRoot);
            mY = Expression.build(layer.getAttribute("y"), mEngineWidgetRoot);
            mZ = Expression.build(layer.getAttribute("z"), mEngineWidgetRoot);
            mStaticCondition = Boolean.parseBoolean(layer.getAttribute("staticCondition"));
            setDelayAndRepeat(layer.getAttribute("delay"), layer.getAttribute("repeat"));
            if (mSrc != null) {
                // Prepares a Looper for the calling thread when it has none, before the LayerFrame
                // is constructed; a thread that already has one is unchanged.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // Converts the left edge to an offset of the layer's centre from the screen centre
                // in half-screen units; screen width 1080, w 540, x 270 gives (270 - 270) / 540 =
                // 0 (centred), and x 0 gives -0.5.
                mPosX = (float) ((EngineUtils.evaluateOrDefault(mX, mEngineWidgetRoot, 0.0)
                        - (mEngineWidgetRoot.getScreenWidth() - EngineUtils.evaluateOrDefault(mWidth, mEngineWidgetRoot, 0.0))
                        / 2.0) / (mEngineWidgetRoot.getScreenWidth() / 2.0F));
                // Same mapping for y, negated because screen y grows downward while this position
                // grows upward; a layer at the top of a 2400-high screen with h 1200 and y 0 gets
                // -(0 - 600) / 1200 = 0.5.
                mPosY = -(float) ((EngineUtils.evaluateOrDefault(mY, mEngineWidgetRoot, 0.0)
                        - (mEngineWidgetRoot.getScreenHeight() - EngineUtils.evaluateOrDefault(mHeight, mEngineWidgetRoot, 0.0))
                        / 2.0) / (mEngineWidgetRoot.getScreenHeight() / 2.0F));
                // Scale is the layer's fraction of the screen: w 540 on a 1080-wide screen gives
                // 0.5; a missing or failing expression gives 0.
                mScaleX = (float) (EngineUtils.evaluateOrDefault(mWidth, mEngineWidgetRoot, 0.0)
                        / mEngineWidgetRoot.getScreenWidth());
                mScaleY = (float) (EngineUtils.evaluateOrDefault(mHeight, mEngineWidgetRoot, 0.0)
                        / mEngineWidgetRoot.getScreenHeight());
                resultLayerFrame = new LayerFrame(mEngineWidgetRoot, mSrc, mZ, mSrcDelayTime, mSrcRepeatTime);
                resultLayerFrame.setStaticCondition(mStaticCondition);
                resultLayerFrame.setPosX(mPosX);
                resultLayerFrame.setPosY(mPosY);
                resultLayerFrame.setScaleX(mScaleX);
                resultLayerFrame.setScaleY(mScaleY);
            }
            return resultLayerFrame;
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "parseLayer error: " + e);
            return null;
        }
    }

    private void parseSource(Element layer) {
        try {
            // getElementsByTagName matches descendants at any depth, not only direct children.
            NodeList sources = layer.getElementsByTagName("Layer-Source");
            if (sources != null) {
                int sourceNum = sources.getLength();
                for (int i = 0; i < sourceNum; i++) {
                    Source source = new Source(mEngineWidgetRoot, (Element) sources.item(i));
                    mSources.add(source);
                }
            }
        } catch (Exception e) {
            EffectEngineLog.logInfo(TAG, "parseSource error: " + e);
        }
    }

    public LayerFrame getLayerFrame() {
        return mLayerFrame;
    }

    private void calculate() {
    }

    /**
     * Values below 1 are ignored, leaving the fields at 0; larger ones are truncated, so "2.7"
     * gives 2. A non-numeric string throws NumberFormatException, which parseLayer catches and
     * turns into a null frame.
     */
    private void setDelayAndRepeat(String strDelay,String strRepeat){
        EffectEngineLog.logError(TAG,"MultiLayerView delay:"+strDelay);
        if (strDelay != null && !strDelay.isEmpty()&&Double.parseDouble(strDelay) >= 1) {
            mSrcDelayTime = Double.valueOf(strDelay).longValue();
        }
        if (strRepeat != null && !strRepeat.isEmpty()&&Double.parseDouble(strRepeat) >= 1) {
            mSrcRepeatTime = Double.valueOf(strRepeat).intValue();
        }
    }
}
