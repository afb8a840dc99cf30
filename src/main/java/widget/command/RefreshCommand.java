package widget.command;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import binder.VariableBinder;

import org.w3c.dom.Element;

/**
 * Refresh widget data
 * <command name="notification" command="refresh"/>
 */
public class RefreshCommand extends BaseCommand {
    private VariableBinder binder;
    private String name;
    private Action action = Action.Invalid;

    private enum Action {
        Invalid,
        Refresh,
    }

    /**
     * Only command="refresh" enables the action. Any other value leaves Invalid, and perform does
     * nothing.
     */
    public RefreshCommand(EngineWidgetRoot widgetRoot, Element element) {
        super(widgetRoot);
        final Element commandElement = element;

        name = commandElement.getAttribute("name");

        this.root = widgetRoot;

        if (TextUtils.equals("refresh", commandElement.getAttribute("command"))) {
            action = Action.Refresh;
        }
    }

    @Override
    protected void doPerform() {
        if (binder != null) {
            if (action == Action.Refresh) {
                binder.refresh();
            }
        }
    }

    @Override
    public void start() {
        // The binder is looked up by name here. Until start has found one, perform is a no-op.
        this.binder = this.root.findBinder(name);
    }
}
