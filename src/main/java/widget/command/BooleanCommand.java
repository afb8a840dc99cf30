/*
 * Sets the target widget's visibility when performed: "true" shows it, "false" hides it and
 * "toggle" flips its current visibility on each run, with the expression matched ignoring case.
 */
package widget.command;

import com.vivo.effectengine.EngineWidgetRoot;

import app.engine.data.QualifiedName;

public class BooleanCommand extends PropertyCommand {
    private boolean toggle;
    private boolean value;

    protected BooleanCommand(EngineWidgetRoot widgetRoot, QualifiedName name, String exp) {
        super(widgetRoot, name, exp);
        if (exp.equalsIgnoreCase("false")) {
            value = false;
        } else if (exp.equalsIgnoreCase("true")) {
            value = true;
        } else if (exp.equalsIgnoreCase("toggle")) {
            toggle = true;
        }
    }

    @Override
    public void doPerform() {
        if (widget == null) {
            return;
        }
        // Any other expression leaves both flags false, so the widget is hidden.
        boolean show = toggle ? !widget.isVisible() : value;
        widget.show(show);
    }
}
