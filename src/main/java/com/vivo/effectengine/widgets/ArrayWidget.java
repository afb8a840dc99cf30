/*
 * Expands each Text or Image child element into frequency copies and keeps them as this group's
 * widgets; other child tags are dropped. Before each copy is built, the optional index variable
 * named by indexFlag is set to the copy's zero-based position, so expressions evaluated while that
 * copy is constructed can read its index.
 */
package com.vivo.effectengine.widgets;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.image.ImageWidget;
import com.vivo.effectengine.widgets.text.TextWidget;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.engine.data.DoubleVariable;
import util.EffectEngineLog;
import util.EngineUtils;

public class ArrayWidget extends WidgetGroup {
    // 输出复制的widget的个数
    private int frequency;
    private String indexFlag;

    public ArrayWidget(Element element, EngineWidgetRoot root) throws WidgetException {
        super(element, root, false);
        // 读取frequency
        frequency = EngineUtils.getIntAttribute(element, "frequency", 0);
        // 读取indexFlag
        indexFlag = element.getAttribute("indexFlag");
        // An empty indexFlag leaves mIndexVar unset, and copies are then built without an index
        // value.
        if (!TextUtils.isEmpty(indexFlag)) {
            mIndexVar = new DoubleVariable(indexFlag, mRoot.getVariables());
        }
        // Whatever the superclass put in mWidgets is discarded before the copies are loaded.
        mWidgets.clear();
        load(element, root);
        EffectEngineLog.logDebug("EffectEngine_Array", "arrayWidget ");
    }

    private void load(Element element, EngineWidgetRoot root) throws WidgetException {
        if (element == null) {
            EffectEngineLog.logError("EffectEngine_Array", "null element");
            throw new WidgetException("null element");
        }
        NodeList nodeList = element.getChildNodes();
        int len = nodeList.getLength();
        BaseWidget w;
        for (int i = 0; i < len; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element el = (Element) node;
            if ("Text".equals(el.getTagName())) {
                for (int j = 0; j < frequency; j++) {
                    // put indexVar first
                    if (mIndexVar != null) mIndexVar.setValue(j);
                    w = new TextWidget(el, root);
                    mWidgets.add(w);
                }
            } else if ("Image".equals(el.getTagName())) {
                for (int j = 0; j < frequency; j++) {
                    // put indexVar first
                    if (mIndexVar != null) mIndexVar.setValue(j);
                    w = new ImageWidget(el, root);
                    w.setParent(this);
                    // Image copies get this group as parent and a 1-based name suffix: frequency 3
                    // on an image named dot yields dot1, dot2, dot3, built with index values 0, 1,
                    // 2; Text copies keep the element's name and get no parent set here.
                    w.mName = w.mName + (j + 1);
                    mWidgets.add(w);
                }
            }
        }
    }
}
