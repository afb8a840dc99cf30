package widget.command;

import app.engine.data.VariableStore;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

/**
 * The command tag: ExternCommand implement.
 * This just issues an extern command to EngineWidgetRoot.
 * It is client's duty to decide how to response to the extern command.
 */
public class ExternCommand extends BaseCommand {
    private String command;
    private Expression numParam;
    private Expression strParam;
    /**
     * While set, perform issues nothing. prepare sets it; attach and detach both clear it.
     */
    private boolean paused = false;

    public ExternCommand(EngineWidgetRoot root, Element e) {
        super(root);
        command = e.getAttribute("command");
        numParam = Expression.build(e.getAttribute("numPara"), root);
        strParam = Expression.build(e.getAttribute("strPara"), root);
    }

    @Override
    protected void perform() {
        if (!paused) {
            VariableStore vars = root.getVariables();
            // Both parameters are evaluated when the command fires, against the current variables.
            // When build returned null, that parameter is passed as null.
            root.issueExternCommand(command,
                    numParam == null ? null : numParam.evaluate(vars),
                    strParam == null ? null : strParam.evaluateStr(vars));
        }
    }

    @Override
    public void prepare() {
        super.prepare();
        paused = true;
    }

    @Override
    public void attach() {
        super.attach();
        paused = false;// resume
    }

    @Override
    public void detach() {
        super.detach();
        paused = false;// stop
    }
}
