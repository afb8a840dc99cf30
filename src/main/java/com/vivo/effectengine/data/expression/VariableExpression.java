/*
 * Base for expressions that read a named variable: the name is split into a QualifiedName, and on
 * the first tick the widget that owns the variable is looked up once in the root and cached. Each
 * later tick asks that widget to advance to the root's current tick time unless the root is
 * rendering, so subclasses call tick before reading a value.
 */
package com.vivo.effectengine.data.expression;

import android.text.TextUtils;

import app.engine.data.QualifiedName;
import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.BaseWidget;
import com.vivo.effectengine.widgets.VariableWidget;

public abstract class VariableExpression extends Expression {

    /**
     * Set after the first lookup whether or not a widget was found, so a failed lookup is never
     * retried.
     */
    private boolean resolved;
    private boolean usesFallbackName;
    private BaseWidget widget;
    private EngineWidgetRoot root;
    protected QualifiedName reference;

    public VariableExpression(String name, EngineWidgetRoot root) {
        this.root = root;
        reference = new QualifiedName(name);
    }

    private void resolveWidget() {
        if (resolved) {
            return;
        }
        // Without a scope, the name itself identifies the widget
        String name;
        if (reference.getScope() == null) {
            usesFallbackName = true;
            name = reference.getName();
        } else {
            name = reference.getScope();
        }

        // With an empty name or no root, the lookup is skipped and the widget stays null, so tick
        // does nothing from then on.
        if (!TextUtils.isEmpty(name) && root != null) {
            widget = root.findWidget(name);
            if (usesFallbackName) {
                // check if it is variable widget
                if (!(widget instanceof VariableWidget)) {
                    widget = null;
                }
            }
        }
        resolved = true;
    }

    public void tick() {
        resolveWidget();
        // While the root is rendering, no tick is forwarded; the value is read as the widget
        // currently holds it.
        if (widget != null && root != null && !root.isRendering()) {
            widget.callTick(root.getCurrentTickTime());
        }
    }

}
