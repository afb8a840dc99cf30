/*
 * Plays a named sound through the SoundManager when performed, with volume and the stop flag
 * evaluated from expressions over the root's variables at that moment. The constructor reads the
 * sound, volume, stop, loop and keepCur attributes and starts loading the sound asynchronously.
 * playSound plays only in normal ringer mode, while the root exists and its renderables are not
 * all paused. stop releases and drops both helpers, so later performs play nothing, while attach
 * releases the manager but keeps the reference for later performs.
 */
package widget.command;

import app.engine.data.VariableStore;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.SoundManager;
import com.vivo.effectengine.data.expression.Expression;

import org.w3c.dom.Element;

import util.EffectEngineLog;
import util.ParseUtils;
import util.RingerModeUtil;

public class SoundCommand extends BaseCommand {

    private SoundManager soundManager;
    private String soundName;
    private Expression volumeExpression;
    private Expression stopExpression;
    private RingerModeUtil soundPlayer;
    private boolean loop;
    private boolean keepCurrent;

    public SoundCommand(EngineWidgetRoot widgetRoot, Element element) {
        super(widgetRoot);
        soundManager = SoundManager.getInstance(root, root.getResourceManager());
        if (soundPlayer == null) {
            soundPlayer = new RingerModeUtil(root.getContext());
        }

        final Element soundElement = element;

        volumeExpression = Expression.build(soundElement.getAttribute("volume"), root);
        stopExpression = Expression.build(soundElement.getAttribute("stop"), root);
        loop = ParseUtils.parseBoolean(soundElement.getAttribute("loop"));
        keepCurrent = ParseUtils.parseBoolean(soundElement.getAttribute("keepCur"));

        soundName = soundElement.getAttribute("sound");

        if (volumeExpression == null) {
            EffectEngineLog.logError("SoundCommand", "illegal volume exp!");
        }

        if (soundName != null) {
            soundManager.loadSoundFileAsync(soundName);
        }
    }

    @Override
    protected void doPerform() {
        EffectEngineLog.logDebug("SoundCommand", "doPerform");
        VariableStore variables = root.getVariables();
        String sound = soundName;
        boolean loopValue = loop;
        boolean keepCurrentValue = keepCurrent;
        // A volume expression that failed to build plays at volume 0 instead of throwing.
        float volume = volumeExpression == null ? 0 : (float) volumeExpression.evaluate(variables);
        // Only a result of exactly 1 asks for a stop; a null stop expression never does.
        boolean stop = stopExpression != null && stopExpression.evaluate(variables) == 1;
        SoundManager.SoundParams sp = new SoundManager.SoundParams(sound, keepCurrentValue, loopValue, volume, stop);
        playSound(sound, sp);
    }

    @Override
    public void stop() {
        super.stop();

        if (soundPlayer != null) {
            soundPlayer = null;
        }
        if (soundManager != null) {
            soundManager.release();
            soundManager = null;
        }
    }

    @Override
    public void attach() {
        super.attach();
        if (soundManager != null) {
            soundManager.release();
        }
    }

    /**
     * 播放声音
     */
    public void playSound(String name, SoundManager.SoundParams params) {
        EffectEngineLog.logDebug("SoundCommand", "playSound mSoundManager " + soundManager);
          if (soundPlayer != null && soundPlayer.isNormalMode() && root != null && soundManager != null && !root.isAllRenderablePaused()) {
              soundManager.playSound(name, params);
          }
    }
}
