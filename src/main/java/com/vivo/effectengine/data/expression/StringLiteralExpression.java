/*
 * Holds a fixed string; evaluate parses it as a number on every call, and evaluateStr returns it
 * as given.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.VariableStore;

public class StringLiteralExpression extends Expression {

    private String value;

    public StringLiteralExpression(String value) {
        this.value = value;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Visiting is not supported for this expression.
        throw new NullPointerException();
    }

    @Override
    public double evaluate(VariableStore widget) {
        try {
            // No caching: "3.5" gives 3.5 on each call, while a non-numeric text such as "abc"
            // falls to the catch and gives 0.
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String evaluateStr(VariableStore widget) {
        return value;
    }
}
