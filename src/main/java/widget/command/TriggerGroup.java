/*
 * Collects CommandTrigger objects from the Trigger elements under each element of a node list, and
 * forwards lifecycle calls and named events to them. init, onRenderThreadStoped, pause, resume and
 * end map to startAll, stopAll, detachAll, attachAll and activate on each trigger, in the order
 * the triggers were parsed.
 */
package widget.command;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A TriggerGroup just hold many triggers.
 */
public class TriggerGroup {
    private ArrayList triggers;

    public TriggerGroup(NodeList group, EngineWidgetRoot root) {
        triggers = new ArrayList();
        // A null node list gives an empty group; non-element nodes such as text are skipped.
        if (group != null) {
            for (int i = 0, len = group.getLength(); i < len; i++) {
                if (group.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    parseTriggers((Element) group.item(i), root);
                }
            }
        }
    }

    private void parseTriggers(Element g, EngineWidgetRoot root) {
        // getElementsByTagName searches all descendants, not just direct children, so nested
        // Trigger elements are collected too, in document order.
        NodeList nodes = g.getElementsByTagName("Trigger");
        for (int i = 0, len = nodes.getLength(); i < len; i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element t = (Element) nodes.item(i);
                if ("Trigger".equals(t.getNodeName())) {
                    triggers.add(CommandTrigger.fromElement(t, root));
                }
            }
        }
    }

    public void fireEvent(String action) {
        for (CommandTrigger t : (ArrayList<CommandTrigger>) triggers) {
            // Every trigger whose action equals the event is renamed to that action and then
            // fired.
            if (t.getAction().equals(action)) {
                t.setName(action);
                t.fire();
            }
        }
    }

    public void end() {
        for (CommandTrigger t : (ArrayList<CommandTrigger>) triggers) {
            t.activate();
        }
    }

    public void init() {
        for (CommandTrigger t : (ArrayList<CommandTrigger>) triggers) {
            t.startAll();
        }
    }

    public void onRenderThreadStoped() {
        for (CommandTrigger t : (ArrayList<CommandTrigger>) triggers) {
            t.stopAll();
        }
    }

    public void pause() {
        for (CommandTrigger t : (ArrayList<CommandTrigger>) triggers) {
            t.detachAll();
        }
    }

    public void resume() {
        for (CommandTrigger t : (ArrayList<CommandTrigger>) triggers) {
            t.attachAll();
        }
    }
}
