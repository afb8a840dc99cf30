/*
 * Reads one element of a numeric array variable: the index expression is evaluated, truncated to
 * an int, and used to look up a value in a NumberVariable that is created lazily from the first
 * store passed in. Each read first calls tick so the owning widget can update before the value is
 * taken.
 */
package com.vivo.effectengine.data.expression;

import app.engine.data.NumberVariable;
import app.engine.data.VariableStore;
import util.EngineUtils;

import com.vivo.effectengine.EngineWidgetRoot;

public class ArrayVariableExpression extends VariableExpression {

    /**
     * Created on the first evaluate or isNull call and kept afterwards, so later calls reuse the
     * variable built from the first store.
     */
    private NumberVariable cache;

    private Expression index;
    private String name;

    public ArrayVariableExpression(String name, EngineWidgetRoot root, Expression index) {
        super(name, root);
        this.index = index;
        this.name = name;
    }

    private void initCache(VariableStore store) {
        if (cache == null) {
            cache = new NumberVariable(name, store);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {

    }

    @Override
    public double evaluate(VariableStore widget) {
        initCache(widget);
        tick();
        // The cast truncates toward zero, so an index of 2.7 reads element 2 and -0.5 reads
        // element 0; a missing element gives 0.
        Double d = cache.getValue((int) index.evaluate(widget));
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
        Double d = cache.getValue((int) index.evaluate(widget));
        // Unlike evaluate, a stored 0 counts as null here, so both a missing element and an
        // element holding 0 report true.
        return d == null || d == 0;
    }
}
