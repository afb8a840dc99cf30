/*
 * Turns an XML element describing a keyguard effect into a GL view. Its child nodes are scanned in
 * document order, and the first element named SnowEffect, RainEffect or ParticleFollowEffect
 * (matched ignoring case) picks the renderer that the returned KeyguardGLView draws with.
 */
package com.vivo.effectengine.keyguard.opengl.view;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.keyguard.opengl.render.ParticleHandRender;
import com.vivo.effectengine.keyguard.opengl.render.RainRender;
import com.vivo.effectengine.keyguard.opengl.render.SnowRender;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeyguardGLSurfaceViewFactory {
    /**
     * 创建特效解析界面
     */
    public static KeyguardGLView createKeyguardGLSurfaceView(Element keyguardGLSurfaceView, EngineWidgetRoot engineWidgetRoot) {
        NodeList nodelist = keyguardGLSurfaceView.getChildNodes();
        int size = nodelist.getLength();
        Node effect;

        for (int i = 0; i < size; i++) {
            effect = nodelist.item(i);
            // Text and comment children are skipped here. An element with any other name is passed
            // over and the scan goes on, so a later matching sibling still wins.
            if (effect.getNodeType() == Node.ELEMENT_NODE) {
                if (effect.getNodeName().equalsIgnoreCase("SnowEffect")) {
                    return new KeyguardGLView(engineWidgetRoot.getContext(), new SnowRender(engineWidgetRoot, effect));
                } else if (effect.getNodeName().equalsIgnoreCase("RainEffect")) {
                    return new KeyguardGLView(engineWidgetRoot.getContext(), new RainRender(engineWidgetRoot, effect));
                } else if (effect.getNodeName().equalsIgnoreCase("ParticleFollowEffect")) {
                    return new KeyguardGLView(engineWidgetRoot.getContext(), new ParticleHandRender(engineWidgetRoot, effect));
                }
            }
        }
        // Reached when no child element matches, so callers must handle a null view.
        return null;
    }
}
