/*
 * Holds a numeric literal parsed once in the constructor; evaluate returns it and evaluateStr
 * formats it once and caches the text.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.VariableStore;
import util.EffectEngineLog;
import util.EngineUtils;

public class NumberExpression extends Expression {

    private String cachedString;
    private double value;

    public NumberExpression(String value) {
        try {
            // On a parse failure the field keeps its default of 0.0, so a literal such as "1,5"
            // evaluates to 0 after the error is logged.
            this.value = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            EffectEngineLog.logError("NumberExpression", "double parse fail " + value + ", " + e.toString());
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Visiting is not supported for this expression.
        throw new NullPointerException();
    }

    @Override
    public double evaluate(VariableStore widget) {
        return value;
    }

    @Override
    public String evaluateStr(VariableStore widget) {
        // The value never changes after construction, so the formatted text is computed on the
        // first call only.
        if (cachedString == null) {
            cachedString = EngineUtils.formatDouble(value);
        }
        return cachedString;
    }
}
