/*
 * Builds a fixed-length global number array at construction and refreshes every element from its
 * expression on init and on every tick. The array length is fixed by the number of Item children;
 * nothing is created for an unnamed widget or one with no items.
 */
package com.vivo.effectengine.widgets;

import android.graphics.Canvas;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import app.engine.data.VariableStore;

import java.util.List;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.EngineUtils;

/**
 * Publishes the global number array named by its name attribute, element i being the value
 * expression of its i-th Item child, evaluated on every tick. Expressions read it as name[i].
 */
public class VarArrayWidget extends BaseWidget {
    private static final String TAG = "VarArrayWidget";

    private final Expression[] mValues;
    private boolean mCreated;

    public VarArrayWidget(Element element, EngineWidgetRoot root) {
        super(element, root);
        List items = EngineUtils.getChildElementsByTag(element, "Item");
        // A null child list is treated as zero items.
        int count = items == null ? 0 : items.size();
        mValues = new Expression[count];
        for (int i = 0; i < count; i++) {
            mValues[i] = Expression.build(((Element) items.get(i)).getAttribute("value"), root);
        }
        if (mHasName && count > 0) {
            // createArray reports success; the flag gates every later update.
            mCreated = root.getVariables().createArray(mName, count, VariableType.NUMBER_ARRAY.elementType);
        }
        if (!mCreated) {
            // Reached for an unnamed widget or zero items as well as a failed creation.
            EffectEngineLog.logError(TAG, "fail to create array:" + mName);
        }
    }

    private void updateValues() {
        if (!mCreated) {
            return;
        }
        VariableStore variables = mRoot.getVariables();
        // The array's slot is looked up by name on each update before the elements are written.
        int index = variables.registerNumberVariable(mName);
        for (int i = 0; i < mValues.length; i++) {
            variables.setArrayElement(index, i, evaluate(mValues[i]));
        }
    }

    @Override
    public void init() {
        super.init();
        // Filling at init means expressions read real values before the first tick.
        updateValues();
    }

    @Override
    public void tick(long time) {
        super.tick(time);
        updateValues();
    }

    @Override
    public void doRender(Canvas canvas) {
    }
}
