/*
 * Reads a string variable through a StringVariable built lazily from the reference's scope and
 * name and the first store given. Numeric evaluation goes through evaluateStr, so tick runs on
 * that path too, and the text is then parsed as a double.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.StringVariable;
import app.engine.data.VariableStore;
import util.EffectEngineLog;

import com.vivo.effectengine.EngineWidgetRoot;

public class StringVariableExpression extends VariableExpression {

    private StringVariable cache;

    public StringVariableExpression(String name, EngineWidgetRoot root) {
        super(name, root);
    }

    private void initCache(VariableStore widget) {
        if (cache == null) {
            cache = new StringVariable(reference.getScope(), reference.getName(), widget);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Visiting is not supported for this expression.
        throw new NullPointerException();
    }

    @Override
    public double evaluate(VariableStore widget) {
        // A missing value skips parsing and returns 0 with nothing logged; "12" gives 12.0, while
        // "ab" logs the parse error and also gives 0.
        String s = evaluateStr(widget);
        if (s != null) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                EffectEngineLog.logError("StringVariableExpression", e.toString());
            }
        }
        return 0;
    }

    @Override
    public String evaluateStr(VariableStore widget) {
        initCache(widget);
        tick();
        return cache.getValue();
    }

    @Override
    public boolean isNull(VariableStore widget) {
        initCache(widget);
        tick();
        // Only a missing value counts as null; an empty string is not null.
        return cache.getValue() == null;
    }

}
