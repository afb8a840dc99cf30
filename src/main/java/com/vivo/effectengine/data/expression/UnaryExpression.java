/*
 * Applies a prefix operator to one operand expression. The operator text is parsed once in the
 * constructor; only "-" is recognised, and any other text becomes INVALID, which is logged and
 * then passes the operand's value through unchanged.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.VariableStore;
import util.EffectEngineLog;
import util.EngineUtils;

import android.text.TextUtils;

public class UnaryExpression extends Expression {

    public enum UnaryOperator {INVALID, MIN}

    private Expression operand;
    private UnaryOperator operator = UnaryOperator.INVALID;

    public UnaryExpression(Expression expression, String operator) {
        this.operand = expression;
        this.operator = parseOperator(operator);
        if (this.operator == UnaryOperator.INVALID) {
            EffectEngineLog.logError("UnaryExpression", "UnaryExpression " + operator);
        }
    }

    public static UnaryOperator parseOperator(String operator) {
        // TextUtils.equals is null-tolerant, so a null operator yields INVALID rather than
        // throwing.
        if (TextUtils.equals(operator, "-")) {
            return UnaryOperator.MIN;
        } else {
            return UnaryOperator.INVALID;
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Visiting is not supported for this expression.
        throw new NullPointerException();
    }

    @Override
    public double evaluate(VariableStore widget) {
        switch (operator) {
            case MIN:
                // Subtracting from zero means an operand of 3 gives -3, and an operand of 0.0
                // gives +0.0 rather than -0.0.
                return 0 - operand.evaluate(widget);
            default:
                return operand.evaluate(widget);
        }
    }

    @Override
    public String evaluateStr(VariableStore widget) {
        return EngineUtils.formatDouble(evaluate(widget));
    }

    @Override
    public boolean isNull(VariableStore widget) {
        // Negating does not change whether a value is missing, so the operand's answer is used
        // unchanged.
        return operand.isNull(widget);
    }
}
