/*
 * Calls named functions: a static name-to-definition registry is filled by BuiltinFunctions when
 * the class loads, and each instance binds its definition by name once, in the constructor.
 * Evaluation passes the unevaluated argument expressions and the store straight to the bound
 * definition, which decides how to evaluate them. Registering a name that already exists replaces
 * the earlier definition.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.VariableStore;
import util.EffectEngineLog;

import java.util.HashMap;

public class FunctionExpression extends Expression {

    /**
     * Shared by all instances and keyed by function name; because the map is raw, each get is cast
     * to FunctionDefinition.
     */
    protected static HashMap functions = new HashMap();

    static {
        BuiltinFunctions.registerAll();
    }

    private Expression.FunctionDefinition function;

    private Expression[] arguments;
    private String name;

    public FunctionExpression(Expression[] a, String name) {
        this.arguments = a;
        this.name = name;

        bindFunction(name);
    }

    private void bindFunction(String name) {
        Expression.FunctionDefinition function = (Expression.FunctionDefinition) functions.get(name);
        if (function != null) {
            this.function = function;

            // Only too few arguments are reported, and only by logging; the function stays bound,
            // and extra arguments are never checked.
            if (arguments.length < function.minParams) {
                EffectEngineLog.logError("FunctionExpression", "params mismatch " + name);
            }
        } else {
            // Expression.build then returns null, so this expression is never evaluated.
            EffectEngineLog.logError("FunctionExpression", "invalid function " + name);
        }

    }

    /**
     * A later registration under the same name overwrites the earlier one; the put returns the
     * displaced definition, and that is only logged. Instances already built keep the definition
     * they bound.
     */
    public static void registerFunction(String name, Expression.FunctionDefinition function) {
        Object old = functions.put(name, function);
        if (old != null) {
            EffectEngineLog.logInfo("FunctionExpression", "already registered function " + name);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Visiting is not supported for this expression.
        throw new NullPointerException();
    }

    @Override
    public double evaluate(VariableStore widget) {
        // The argument expressions go to the definition unevaluated, so it controls which ones are
        // evaluated and in what order.
        return function.evaluate(arguments, widget);
    }

    @Override
    public String evaluateStr(VariableStore widget) {
        return function.evaluateStr(arguments, widget);
    }

}
