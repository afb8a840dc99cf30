/*
 * Repeats a group of child commands a set number of times, publishing each run's position through
 * a root variable named by the indexFlag attribute. The children are parsed once at construction,
 * and perform walks them in order. A frequency of 0, the default, leaves the list empty. An empty
 * indexFlag makes perform log and run nothing.
 */
package widget.command;

import android.text.TextUtils;

import app.engine.data.DoubleVariable;

import com.vivo.effectengine.EngineWidgetRoot;

import util.EffectEngineLog;
import util.EngineUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CycleCommand extends BaseCommand {
    public DoubleVariable indexVar;
    private ArrayList children = new ArrayList();
    private int frequency;
    private String indexFlag;

    public CycleCommand(EngineWidgetRoot root, Element e) {
        super(root);
        // A missing frequency gives 0, which adds no children at all.
        this.frequency = EngineUtils.getIntAttribute(e, "frequency", 0);
        this.indexFlag = e.getAttribute("indexFlag");
        if (!TextUtils.isEmpty(this.indexFlag)) {
            this.indexVar = new DoubleVariable(this.indexFlag, root.getVariables());
        }

        this.parseChildren(e, root);
        EffectEngineLog.logInfo("CycleCommand", "CycleCommand(EngineWidgetRo");
    }

    @Override
    protected void perform() {
        EffectEngineLog.logInfo("CycleCommand", "doPerform()");
        if (this.indexVar == null) {
            EffectEngineLog.logInfo("CycleCommand", "mIndexVar == null");
        } else {
            // Example: two child elements A and B with frequency 3 give children A, A, A, B, B, B,
            // so A sees indices 0, 1, 2 and B sees 3, 4, 5.
            for (int index = 0; index < this.children.size(); ++index) {
                // Children get execute, so property commands look up their widget first.
                // Repeated instances get consecutive indices.
                this.indexVar.setValue(index);
                ((BaseCommand) this.children.get(index)).execute();
                EffectEngineLog.logInfo("CycleCommand", "doPerform() " + index);
            }

        }
    }

    public void parseChildren(Element parent, EngineWidgetRoot root) {
        if (parent == null) {
            EffectEngineLog.logError("CycleCommand", "null element");
        }

        NodeList nodes = parent.getChildNodes();
        int size = nodes.getLength();

        for (int i = 0; i < size; ++i) {
            Node node = nodes.item(i);
            if (node.getNodeType() == 1/*Node.ELEMENT_NODE*/) {
                // Each element is parsed once, before the repeat loop, and a null result adds
                // nothing however high the frequency.
                BaseCommand cmd = BaseCommand.parse((Element) node, root);

                // the same command is added once per cycle
                for (int j = 0; j < this.frequency; ++j) {
                    if (cmd != null) {
                        this.children.add(cmd);
                        EffectEngineLog.logInfo("CycleCommand", "CycleCommand add");
                    }
                }
            }
        }

    }
}
