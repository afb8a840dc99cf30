/*
 * Builds a trigger from one DOM element: a touch action kind, an optional condition, an optional
 * property change and a list of child commands. fromElement registers the trigger with the root
 * unless a GroupCommands child was found. activate prepares and attaches each command, and the
 * other lifecycle methods forward start, stop, attach and detach. fire and fireIfActive run
 * commands when the condition passes. fire runs the property change and the inactive commands
 * under the action's name, while fireIfActive runs only the active ones.
 */
package widget.command;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;
import com.vivo.effectengine.widgets.TouchEvents.TouchAction;
import com.vivo.effectengine.widgets.WidgetException;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import util.EffectEngineLog;
import util.EngineUtils;

public class CommandTrigger {
    public String name;
    public boolean hasGroup;
    private Expression condition;
    /**
     * Holds BaseCommand instances in document order; null parse results are never added.
     */
    private ArrayList commands;
    private PropertyCommand propertyCommand;
    private TouchAction actionType;
    private String action;
    private EngineWidgetRoot root;

    private CommandTrigger(Element data, EngineWidgetRoot root) throws WidgetException {
        this.actionType = TouchAction.Other;
        this.commands = new ArrayList();
        this.parse(data, root);
    }

    /**
     * Returns null for a null element or on a WidgetException; triggers holding a GroupCommands
     * child are returned but not added to the root.
     */
    public static CommandTrigger fromElement(Element data, EngineWidgetRoot root) {
        if (data != null) {
            try {
                CommandTrigger trigger = new CommandTrigger(data, root);
                if (!trigger.hasGroup) {
                    root.addTrigger(trigger);
                }

                return trigger;
            } catch (WidgetException ex) {
                EffectEngineLog.logErrorWithThrowable("CommandTrigger", "fromElement", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    public static CommandTrigger fromChildElement(Element parent, EngineWidgetRoot root) {
        Element child = EngineUtils.findChildIgnoreCase(parent, "Trigger");
        return fromElement(child, root);
    }

    private void parse(Element e, EngineWidgetRoot root) {
        if (e != null) {
            this.root = root;
            this.name = e.getNodeValue();

            String value = e.getAttribute("value");
            String target = e.getAttribute("target");
            String property = e.getAttribute("property");
            // A property change needs all three attributes; target and property are joined with a
            // dot into one qualified name.
            if (!TextUtils.isEmpty(property) && !TextUtils.isEmpty(target) && !TextUtils.isEmpty(value)) {
                this.propertyCommand = PropertyCommand.create(root, target + "." + property, value);
            }

            String action = e.getAttribute("action");
            this.action = action;
            // Action names match without regard to case; an empty or unknown action gives
            // TouchAction.Other, while the raw string stays in action for naming commands.
            if ("down".equalsIgnoreCase(action)) {
                this.actionType = TouchAction.Down;
            } else if ("up".equalsIgnoreCase(action)) {
                this.actionType = TouchAction.Up;
            } else if ("double".equalsIgnoreCase(action)) {
                this.actionType = TouchAction.Double;
            } else if ("long".equalsIgnoreCase(action)) {
                this.actionType = TouchAction.Long;
            } else if ("cancel".equalsIgnoreCase(action)) {
                this.actionType = TouchAction.Cancel;
            } else {
                this.actionType = TouchAction.Other;
            }

            this.condition = Expression.build(e.getAttribute("condition"), this.root);
            NodeList nodes = e.getChildNodes();
            int size = nodes.getLength();

            for (int k = 0; k < size; ++k) {
                if (nodes.item(k).getNodeType() == 1 /*Node.ELEMENT_NODE*/) {
                    // The tag check is case-sensitive and comes before parsing, so the flag is set
                    // even if the group fails to parse.
                    if (TextUtils.equals(((Element)nodes.item(k)).getTagName(), "GroupCommands")) {
                        this.hasGroup = true;
                    }

                    BaseCommand cmd = BaseCommand.parse((Element)nodes.item(k), root);
                    if (cmd != null) {
                        this.commands.add(cmd);
                    }
                }
            }
        }

    }

    /**
     * Each command is prepared before it is attached; for a DelayCommand, prepare also cancels a
     * run still pending.
     */
    public void activate() {
        Iterator it = this.commands.iterator();

        while (it.hasNext()) {
            BaseCommand command = (BaseCommand) it.next();
            command.prepare();
            command.attach();
        }

    }

    public TouchAction getActionType() {
        return this.actionType;
    }

    public String getAction() {
        return this.action;
    }

    public void startAll() {
        Iterator it = this.commands.iterator();

        while (it.hasNext()) {
            BaseCommand command = (BaseCommand) it.next();
            command.start();
        }

    }

    public void stopAll() {
        Iterator it = this.commands.iterator();

        while (it.hasNext()) {
            BaseCommand command = (BaseCommand) it.next();
            command.stop();
        }

    }

    public void attachAll() {
        Iterator it = this.commands.iterator();

        while (it.hasNext()) {
            BaseCommand command = (BaseCommand) it.next();
            command.attach();
        }

    }

    public void fire() {
        // A trigger without a condition always fires; with one, the result must be above 0.
        if (this.condition == null || this.condition.evaluate(this.root.getVariables()) > 0.0D) {
            if (this.propertyCommand != null) {
                // The action name is set on the property command before each execute.
                this.propertyCommand.setName(this.action);
                this.propertyCommand.execute();
                if (TextUtils.equals("double", this.action)) {
                    EffectEngineLog.logInfo("CommandTrigger", "propertyCommand doubleClick !");
                }
            }

            Iterator it = this.commands.iterator();

            while (it.hasNext()) {
                BaseCommand command = (BaseCommand) it.next();
                // Active commands are skipped here and run only through fireIfActive.
                if (!command.isActive()) {
                    command.setName(this.action);
                    command.execute();
                    if (TextUtils.equals("double", this.action)) {
                        EffectEngineLog.logInfo("CommandTrigger", "command doubleClick !");
                    }
                }
            }
        }

    }

    /**
     * Unlike fire, this skips the property command and does not rename the commands it runs.
     */
    public void fireIfActive() {
        if (this.condition == null || this.condition.evaluate(this.root.getVariables()) > 0.0D) {
            Iterator it = this.commands.iterator();

            while (it.hasNext()) {
                BaseCommand command = (BaseCommand) it.next();
                if (command.isActive()) {
                    command.execute();
                }
            }
        }

    }

    public void detachAll() {
        Iterator it = this.commands.iterator();

        while (it.hasNext()) {
            BaseCommand command = (BaseCommand) it.next();
            command.detach();
        }

    }

    public void setName(String s) {
        this.name = s;
    }
}
