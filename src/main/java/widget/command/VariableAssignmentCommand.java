/*
 * Assigns an expression's value to a named variable when performed: a number, a string, or one
 * slot of an array chosen by an index expression. The constructor picks one of three variable
 * holders from the type attribute, builds the value and index expressions and reads persist.
 * doPerform evaluates against the root's variables, writes the holder, passes scalar values to the
 * target widget's onUpdate and requests a render. The target widget is looked up again on each
 * perform while it is still null, so a widget that appears later is still reached.
 */
package widget.command;

import android.text.TextUtils;

import app.engine.data.DoubleVariable;
import app.engine.data.NumberVariable;
import app.engine.data.QualifiedName;
import app.engine.data.StringVariable;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.BaseWidget;
import com.vivo.effectengine.widgets.VariableType;
import com.vivo.effectengine.widgets.VariableWidget;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.EngineUtils;
import util.ParseUtils;

/**
 * <variable name="string" type="string" expression="exp" persist="true"
 */
public class VariableAssignmentCommand extends BaseCommand {

    private String variableName = "";

    private VariableType widgetType;

    protected BaseWidget widget;

    private boolean persist = true;

    private DoubleVariable numberVariable;

    private StringVariable stringVariable;

    private NumberVariable arrayVariable;

    private Expression indexExpression;
    private Expression valueExpression;

    public VariableAssignmentCommand(EngineWidgetRoot widgetRoot, Element element) {
        super(widgetRoot);
        variableName = element.getAttribute("name");
        String widgetTypeName = element.getAttribute("type");
        widgetType = VariableType.fromName(widgetTypeName);
        final String exp = element.getAttribute("expression");
        widget = root.findWidget(variableName);

        QualifiedName qname = new QualifiedName(variableName);
        // The array check comes first, so the string holder is used only for a non-array type
        // named exactly "string"; every other type gets a double holder.
        if (widgetType.isArray()) {
            final String indexStr = element.getAttribute("index");
            // Without an index attribute, indexExpression stays null and doPerform returns before
            // assigning anything.
            if (!TextUtils.isEmpty(indexStr)) {
                indexExpression = Expression.build(indexStr, root);
            }
            // The array holder is built from the name alone, without the scope that the other two
            // holders get.
            arrayVariable = new NumberVariable(qname.getName(), root.getVariables());
            EffectEngineLog.logInfo("VariableAssignmentCommand", "type is array " +qname.getName());
        } else if ("string".equals(widgetTypeName)) {
            stringVariable = new StringVariable(qname.getScope(), qname.getName(), root.getVariables());
        } else {
            numberVariable = new DoubleVariable(qname.getScope(), qname.getName(), root.getVariables());
        }

        valueExpression = Expression.build(exp, root);
        if (valueExpression == null) {
            EffectEngineLog.logError("VariableAssignmentCommand", "illegal exp");
        }

        // A missing persist attribute keeps the default true; a one-character value is true only
        // for "1", so "0" or "t" gives false, and longer values go to ParseUtils.parseBoolean.
        String persistStr = element.getAttribute("persist");
        if (!TextUtils.isEmpty(persistStr)) {
            if (persistStr.length() == 1) {
                persist = "1".equals(persistStr);
            } else {
                persist = ParseUtils.parseBoolean(persistStr);
            }
        }

        active = EngineUtils.getBooleanAttribute(element, "isGamePadOn", false);
    }

    // <variable name="string" type="string" expression="exp" persist="true"
    @Override
    protected void doPerform() {
        if (valueExpression == null) {
            return;
        }
        if (widget == null) {
            widget = root.findWidget(variableName);
        }
        // A VariableWidget target is marked persistent on every perform unless the persist
        // attribute says false; a Var's own persist is left as it is.
        if (persist && widget != null && widget instanceof VariableWidget) {
            ((VariableWidget)widget).setPersistent(true);
        }
        if (widgetType.isArray()) {
            if (indexExpression == null) {
                return;
            }
            final Double value = valueExpression.evaluate(root.getVariables());
            final Double index = indexExpression.evaluate(root.getVariables());
            EffectEngineLog.logInfo("VariableAssignmentCommand", "VariableAssignmentCommand doPerform()" + value + "  " + index);
            // The index is truncated by intValue, so an index of 2.7 writes slot 2.
            arrayVariable.setValue(index.intValue(), value);
            EffectEngineLog.logInfo("VariableAssignmentCommand", "VariableAssignmentCommand doPerform() get" + arrayVariable.getValue((index.intValue())));
        } else if (numberVariable != null) {
            final Double value = valueExpression.evaluate(root.getVariables());
            numberVariable.assignValue(value);
            if (widget != null) {
                widget.onUpdate(value);
            }
            root.requestRender();
            // persist the value of an editable widget
            if (root.isWidget() && root.getIsEditableWidget()) {
                // Editable widgets store the value as a float keyed by the variable name and the
                // root's XML path hash code.
                final float values = Float.valueOf((float) value.doubleValue());
                EffectEngineLog.logInfo("VariableAssignmentCommand", "name:" + numberVariable.getName() + ",value:" + values);
                EngineUtils.saveFloat(numberVariable.getName(), values, root.getXmlPathHashCode());
            }
            return;
        } else if (stringVariable != null) {
            // evaluateStr stores the expression's text result rather than a number.
            final String value = valueExpression.evaluateStr(root.getVariables());
            stringVariable.setValue(value);
            if (widget != null) {
                widget.onUpdate(value);
            }
        } else {
            return;
        }

        root.requestRender();
    }

}
