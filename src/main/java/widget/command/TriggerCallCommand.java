/*
 * Fires the root's triggers whose action equals the params attribute. perform scans the whole
 * trigger list each time, so several matching triggers all fire, in list order.
 */
package widget.command;

import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;

import java.util.List;

import org.w3c.dom.Element;

/**
 * tag命令，根据action来触发trigger
 */

public class TriggerCallCommand extends BaseCommand {
    /** target参数 */
    protected String target;
    /** method参数 */
    protected String method;
    /** paramTypes参数 */
    protected String paramTypes;
    /** params参数 */
    protected String params;

    /**
     * 构造函数
     * @param root Engine根节点
     * @param e xml元素
     */
    public TriggerCallCommand(EngineWidgetRoot root, Element e) {
        super(root);
        parseAttributes(e);
    }

    private void parseAttributes(Element e) {
        // Absent attributes read as empty strings, so an element without params fires the triggers
        // whose action is empty.
        this.target = e.getAttribute("target");
        this.method = e.getAttribute("method");
        this.paramTypes = e.getAttribute("paramTypes");
        this.params = e.getAttribute("params");
    }

    @Override
    protected void perform() {
        List triggers = root.getTriggers();
        if (triggers == null || triggers.isEmpty()) {
            return;
        }

        // params字段就是触发的trigger内容
        int size = triggers.size();
        for (int i = 0; i < size; i ++) {
            // Each list element is cast to CommandTrigger, so the root's list must hold only
            // those.
            CommandTrigger trigger = (CommandTrigger) triggers.get(i);
            if (TextUtils.equals(trigger.getAction(), params)) {
                trigger.fire();
            }
        }
    }
}
