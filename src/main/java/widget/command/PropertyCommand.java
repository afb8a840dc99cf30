/*
 * Base for commands that change a property of one named widget. create splits the target with
 * QualifiedName and picks a subclass by its name part: animation, reset or visibility. Any other
 * name yields null, which callers must handle. execute resolves the widget from the scope part on
 * first use and then calls perform.
 */
package widget.command;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.widgets.BaseWidget;

import app.engine.data.QualifiedName;
import util.EffectEngineLog;

/**
 * 控件属性命令基类，实现动画、显隐属性设置
 */

public abstract class PropertyCommand extends BaseCommand {
    /** 当命令用于作用于组件时组件对象 */
    protected BaseWidget widget;

    private QualifiedName spec;

    /**
     * 构造函数
     *
     * @param root Engine根Widget
     * @param target qualified target name
     * @param value expected property value
     */
    protected PropertyCommand(EngineWidgetRoot root, QualifiedName target, String value) {
        // The value argument is not stored here; each subclass parses it itself.
        super(root);
        spec = target;
    }

    /**
     * PropertyCommand子类工厂方法
     *
     * @param root Engine根Widget
     * @param target 命令作用目标
     * @param value 命令影响的属性值
     * @return 返回PropertyCommand子类实例
     */
    public static PropertyCommand create(EngineWidgetRoot root, String target, String value) {
        QualifiedName tgt = new QualifiedName(target);
        if ("animation".equals(tgt.getName())) {
            return new AnimationCommand(root, tgt, value);
        } else if ("reset".equals(tgt.getName())) {
            return new ResetPropertyCommand(root, tgt, value);
        } else if ("visibility".equals(tgt.getName())) {
            return new BooleanCommand(root, tgt, value);
        }
        return null;
    }

    /**
     * 实现BaseCommand中模板方法,分析target准备执行者
     */
    @Override
    public void execute() {
        try {
            if (spec != null) {
                if (widget == null) {
                    widget = root.findWidget(spec.getScope());
                    // When the scope names no widget, spec is cleared so later executes skip at
                    // once. perform still runs this time with widget null, so subclasses check
                    // widget before use.
                    if (widget == null) {
                        EffectEngineLog.logInfo("PropertyCommand",
                                "null target widget " + spec.getScope());
                        spec = null;
                    }
                }
                perform();
            }
        } catch (Exception ex) {
            EffectEngineLog.logError("PropertyCommand", "perform ex:" + ex.getMessage());
        }
    }
}
