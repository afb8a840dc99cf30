/*
 * Reads a scalar numeric variable through a DoubleVariable that is built lazily from the
 * reference's scope and name and the first store given. Every read calls tick first so the owning
 * widget updates before the value is read, and a missing value reads as 0.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.DoubleVariable;
import app.engine.data.VariableStore;
import util.EngineUtils;

import com.vivo.effectengine.EngineWidgetRoot;

public class NumberVariableExpression extends VariableExpression {
    private DoubleVariable cache;

    public NumberVariableExpression(String name, EngineWidgetRoot root) {
        super(name, root);
    }

    private void initCache(VariableStore widget) {
        if (cache == null) {
            // The scope and name come from the QualifiedName built in the base constructor; a
            // later call with a different store does not rebuild this.
            cache = new DoubleVariable(reference.getScope(), reference.getName(), widget);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Visiting is not supported for this expression.
        throw new NullPointerException();
    }

    @Override
    public double evaluate(VariableStore widget) {
        initCache(widget);
        tick();
        Double d = cache.getValue();
        return d == null ? 0 : d.doubleValue();
    }

    @Override
    public String evaluateStr(VariableStore widget) {
        return EngineUtils.formatDouble(evaluate(widget));
    }

    @Override
    public boolean isNull(VariableStore widget) {
        initCache(widget);
        tick();
        // Only a missing value counts as null here; a stored 0 does not, unlike the array version.
        return cache.getValue() == null;
    }
}
