/*
 * Parses command elements from a layout's DOM into runnable commands and defines the lifecycle
 * they share. parse maps an element's tag to a concrete command, then wraps it for the delay and
 * condition attributes. Callers such as CommandTrigger then drive prepare, attach, start, execute,
 * stop and detach. Commands built with a variable name and key also register with a shared
 * UpdaterManager. Its notifications post onUpdate to the root's handler, and such commands may
 * write an index into a root variable through setIndex.
 */
package widget.command;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.engine.data.DoubleVariable;
import app.engine.data.QualifiedName;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.UpdaterManager;
import com.vivo.effectengine.data.expression.Expression;

import util.EngineUtils;

import org.w3c.dom.Element;

public abstract class BaseCommand implements UpdaterManager.Updater {
    public String name;
    /**
     * A single instance is posted on the root's handler so onUpdate runs there, and stop can
     * cancel a post still pending.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            onUpdate();
        }
    };
    protected EngineWidgetRoot root;
    /**
     * Null unless the three-argument constructor ran; every manager call below is skipped while it
     * is null.
     */
    private UpdaterManager manager;
    private String key;
    protected boolean active;
    private DoubleVariable variable;

    /**
     * Leaves manager null, so start, stop, attach and detach skip broadcast handling for such
     * commands.
     */
    public BaseCommand(EngineWidgetRoot root) {
        this.root = root;
    }

    public BaseCommand(EngineWidgetRoot root, String varName, String key) {
        this.root = root;
        // Binds varName in the root's variable set, which is where setIndex writes.
        this.variable = new DoubleVariable(varName, root.getVariables());
        this.key = key;
        this.manager = UpdaterManager.getInstance(root.getContext());
    }

    /**
     * Returns null when target or value is empty. A scoped target goes to PropertyCommand. An
     * unscoped one must be RingMode, Wifi or Data, matched case-sensitively, or the result is
     * null.
     */
    protected static BaseCommand createCommand(EngineWidgetRoot root, String target, String value) {
        if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(value)) {
            QualifiedName q = new QualifiedName(target);
            if (q.getScope() != null) {
                return PropertyCommand.create(root, target, value);
            }

            String v = q.getName();
            if ("RingMode".equals(v)) {
                return new RingModeCommand(root, value);
            }

            if ("Wifi".equals(v)) {
                return new WifiStateCommand(root, value);
            }

            if ("Data".equals(v)) {
                return new MobileDataCommand(root, value);
            }
        }

        return null;
    }

    /**
     * Returns null for a null element or an unknown tag. The Sound, Vibrator, Video, Vibrate and
     * FluidsParticle commands are built only when the root is not a widget; otherwise those tags
     * also give null, which CommandTrigger and CycleCommand skip.
     */
    public static BaseCommand parse(Element e, EngineWidgetRoot root) {
        if (e == null) {
            return null;
        } else {
            BaseCommand cmd = null;
            Expression condition = Expression.build(e.getAttribute("condition"), root);
            // Delay defaults to 0, and only a positive value adds a DelayCommand.
            long delay = EngineUtils.getLongAttribute(e, "delay", 0L);
            String name = e.getNodeName();
            if ("Command".equals(name)) {
                cmd = createCommand(root, e.getAttribute("target"), e.getAttribute("value"));
            } else if ("VariableCommand".equals(name)) {
                cmd = new VariableAssignmentCommand(root, e);
            } else if ("BinderCommand".equals(name)) {
                cmd = new RefreshCommand(root, e);
            } else if ("IntentCommand".equals(name)) {
                cmd = new IntentCommand(root, e);
            } else if ("SoundCommand".equals(name) && !root.isWidget()) {
                cmd = new SoundCommand(root, e);
            } else if ("ExternCommand".equals(name)) {
                cmd = new ExternCommand(root, e);
            } else if ("VibratorCommand".equals(name) && !root.isWidget()) {
                cmd = new VibraterCommand(root, e);
            } else if ("VideoCommand".equals(name) && !root.isWidget()) {
                cmd = new VideoCommand(root, e);
            } else if ("GroupCommands".equals(name)) {
                cmd = new TriggerCallCommand(root, e);
            } else if ("CycleCommand".equals(name)) {
                cmd = new CycleCommand(root, e);
            } else if ("VibrateCommand".equals(name) && !root.isWidget()) {
                cmd = new VibrateCommand(root, e);
            } else if ("FluidsParticleCommand".equals(name) && !root.isWidget()) {
                cmd = new FluidsParticleCommand(root, e);
            } else if ("MusicCommand".equals(name)) {
                cmd = new MusicCommand(root, e);
            }

            // Wrapping order matters: the condition is the outer layer, so it is checked when the
            // command is triggered. Once it passes, the delayed run still happens even if the
            // condition no longer holds when the delay ends.
            if (cmd != null) {
                if (delay > 0L) {
                    cmd = new DelayCommand(cmd, delay);
                }

                if (condition != null) {
                    cmd = new ConditionCommand(cmd, condition);
                }
            }

            return cmd;
        }
    }

    protected void scheduleUpdate() {
        this.root.getHandler().post(this.updateRunnable);
    }

    @Override
    public void onNotify(Context context, Intent intent, Object data) {
        // Notifications only schedule an update; the context, intent and data are not used here.
        this.scheduleUpdate();
    }

    protected void perform() {
        doPerform();
    }

    /**
     * Commands override either perform or doPerform; the default perform runs doPerform.
     */
    protected void doPerform() {
    }

    public void prepare() {
    }

    public String getName() {
        return this.name;
    }

    protected EngineWidgetRoot getRoot() {
        return this.root;
    }

    /**
     * Runs onUpdate once right away, before registering the key with the manager.
     */
    public void start() {
        if (this.manager != null) {
            this.onUpdate();
            this.manager.register(this.key);
        }

    }

    public void stop() {
        // Pending posted updates are cancelled first, even for commands without a manager.
        this.root.getHandler().removeCallbacks(this.updateRunnable);
        if (this.manager != null) {
            this.manager.unregister(this.key);
        }

    }

    public void attach() {
        if (this.manager != null) {
            this.manager.resume(this.key, this);
        }

    }

    /**
     * A render is requested after every perform, even when perform does nothing.
     */
    public void execute() {
        this.perform();
        this.root.requestRender();
    }

    public void detach() {
        if (this.manager != null) {
            // Takes one last update before the manager pauses delivery to this command.
            this.onUpdate();
            this.manager.pause(this.key, this);
        }

    }

    public void setName(String n) {
        name = n;
    }

    public boolean isActive() {
        return this.active;
    }

    protected void onUpdate() {
    }

    /**
     * No effect for commands built without a variable name; otherwise each call also requests a
     * render.
     */
    protected final void setIndex(int idx) {
        if (this.variable != null) {
            this.variable.setValue(idx);
            this.root.requestRender();
        }

    }

    /**
     * Runs the wrapped command only while the condition evaluates above 0; the lifecycle calls
     * pass straight through.
     */
    private static class ConditionCommand extends BaseCommand {
        private BaseCommand command;
        private Expression condition;

        public ConditionCommand(BaseCommand command, Expression condition) {
            super(command.getRoot());
            this.command = command;
            this.condition = condition;
            // The wrapper keeps the wrapped command's game-pad routing and trigger action name.
            this.active = command.isActive();
        }

        @Override
        public void setName(String n) {
            // The name is forwarded because wrapped commands may read it when they run, as
            // AnimationCommand does.
            super.setName(n);
            this.command.setName(n);
        }

        @Override
        protected void perform() {
            // Zero or a negative result skips the run; the wrapped execute requests its own render
            // besides the one from this wrapper's execute.
            if (this.condition.evaluate(this.root.getVariables()) > 0.0D) {
                this.command.execute();
            }

        }

        @Override
        public void prepare() {
            this.command.prepare();
        }

        @Override
        public void start() {
            this.command.start();
        }

        @Override
        public void stop() {
            this.command.stop();
        }

        @Override
        public void attach() {
            this.command.attach();
        }

        @Override
        public void detach() {
            this.command.detach();
        }
    }

    /**
     * Defers the wrapped command's execute by the parsed delay through the root's runnable queue.
     */
    private static class DelayCommand extends BaseCommand {
        private Runnable delayedRun = new Runnable() {
            @Override
            public void run() {
                DelayCommand.this.command.execute();
                // The runnable removes itself from the root after the wrapped command has run.
                root.removeRunnable(this);
            }
        };
        private BaseCommand command;
        private long delay;

        public DelayCommand(BaseCommand command, long delay) {
            super(command.getRoot());
            this.command = command;
            this.delay = delay;
            // The wrapper keeps the wrapped command's game-pad routing and trigger action name.
            this.active = command.isActive();
        }

        @Override
        public void setName(String n) {
            super.setName(n);
            this.command.setName(n);
        }

        @Override
        protected void perform() {
            // Returns at once; the wrapped command runs later from delayedRun.
            this.root.postRunnableDelay(this.delayedRun, this.delay);
        }

        @Override
        public void prepare() {
            // Cancels a run still waiting from an earlier trigger before the wrapped command
            // prepares.
            this.root.getHandler().removeCallbacks(this.delayedRun);
            this.command.prepare();
        }

        @Override
        public void start() {
            this.command.start();
        }

        @Override
        public void stop() {
            this.root.getHandler().removeCallbacks(this.delayedRun);
            this.command.stop();
        }

        @Override
        public void attach() {
            this.command.attach();
        }

        @Override
        public void detach() {
            this.command.detach();
        }
    }
}
