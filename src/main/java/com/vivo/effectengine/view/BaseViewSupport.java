/*
 * Empty base for the ViewSupport lifecycle that holds the engine context and widget root for
 * subclasses. Subclasses override load and the hooks they need. They use findRootElement to locate
 * their element in the theme layout, and a match also lets them record a lock-screen type through
 * reportLockScreenType.
 */
package com.vivo.effectengine.view;

import android.content.Context;

import com.vivo.effectengine.EngineWidgetRoot;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseViewSupport implements ViewSupport {
    private static final String TAG = "BaseViewSupport";
    protected Context mContext;
    protected EngineWidgetRoot mEngineWidgetRoot;

    public BaseViewSupport(Context engineContext, EngineWidgetRoot engineWidgetRoot) {
        this.mContext = engineContext;
        this.mEngineWidgetRoot = engineWidgetRoot;
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void cleanUp() {
    }

    /**
     * Returns the first direct child element of root whose tag equals tagName, or null when root
     * is null or nothing matches; deeper descendants are not searched. Only a match calls
     * reportLockScreenType, and at most once per call.
     */
    protected Element findRootElement(Element root, String tagName) {
        if (root != null) {
            NodeList childNodes = root.getChildNodes();
            int nodelength = childNodes.getLength();
            for (int i = 0; i < nodelength; i++) {
                Node item = childNodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) item;
                    if (element.getTagName().equals(tagName)) {
                        reportLockScreenType(tagName);
                        return element;
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void load(Element root) {
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void onKeyguardVisibilityChanged(boolean isVisible) {
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void onPause() {
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void onReset(boolean isPause) {
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void onResume() {
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void onScreenTurnedOff() {
    }

    @Override // com.vivo.effectengine.view.ViewSupport
    public void onScreenTurnedOn() {
    }

    /**
     * Called with the matched tag name. It is empty here, so the base class reports nothing.
     */
    protected void reportLockScreenType(String tagName) {
    }
}
