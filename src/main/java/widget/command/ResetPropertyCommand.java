/*
 * Resets the target widget's properties when built with the value "true", compared without case;
 * any other value makes perform do nothing.
 */
package widget.command;

import com.vivo.effectengine.EngineWidgetRoot;

import app.engine.data.QualifiedName;

/**
 * 复位Widget属性命令
 */

public class ResetPropertyCommand extends PropertyCommand {
    private boolean reset;

    /**
     * 构造函数
     *
     * @param root    Engine根节点控件
     * @param target  操作的目标
     * @param mixture 为"true"时执行复位
     */
    protected ResetPropertyCommand(EngineWidgetRoot root, QualifiedName target, String mixture) {
        super(root, target, mixture);

        if (mixture.equalsIgnoreCase("true")) {
            reset = true;
        }
    }

    @Override
    public void perform() {
        // widget is null when the scope named no widget, so this check is needed.
        if (reset && widget != null) {
            widget.reset();
        }
    }
}
