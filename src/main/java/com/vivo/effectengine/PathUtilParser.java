/*
 * Builds a table from name to PathUtil out of the root element's direct child elements tagged
 * PathUtil, in any letter case. Each one needs a non-empty name attribute and a path string that
 * parsePath accepts; others are skipped.
 */
package com.vivo.effectengine;

import android.util.ArrayMap;

import com.vivo.effectengine.widgets.PathUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathUtilParser {
    private EngineWidgetRoot root;
    /**
     * A later element with the same name replaces the earlier entry.
     */
    public ArrayMap pathUtils;

    public PathUtilParser(EngineWidgetRoot root) {
        this.pathUtils = new ArrayMap();
        this.root = root;
    }

    /**
     * Only direct children are scanned, not nested elements. DOM getAttribute returns an empty
     * string for a missing attribute, so a missing path is handed to parsePath as an empty string.
     */
    public void loadPaths(Element docroot) {
        NodeList nodeList = docroot.getChildNodes();
        for (int i = 0, count = nodeList.getLength(); i < count; i++) {
            Node child = nodeList.item(i);
            if (child.getNodeType() != Element.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) child;
            String name = element.getTagName();
            PathUtil pathUtil;
            if ("PathUtil".equalsIgnoreCase(name)) {
                pathUtil = new PathUtil();
                name = element.getAttribute("name");
                if (name == null || name.isEmpty()) {
                    continue;
                }
                String path = element.getAttribute("path");
                if ((path == null) || (!pathUtil.parsePath(path))) {
                    continue;
                }
                this.pathUtils.put(name, pathUtil);
            }
        }
    }

}
